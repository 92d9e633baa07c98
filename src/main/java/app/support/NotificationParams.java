/*
 * Immutable snapshot of a NotificationBuilder's fields, taken at construction. Later assignments
 * to the builder do not show here, though the bundles and other objects are the same instances the
 * builder held.
 */
package app.support;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import app.messaging.Validator;

public final class NotificationParams {
    public final Bundle extras;

    public final String tag;

    public final int flags;

    public final int priority;

    public final CharSequence title;

    public final Intent intent;

    public final Bundle options;

    public final Resources resources;

    public final ContextSource contextSource;

    public final ChannelIdSource channelSource;

    public final ActionSource actionSource;

    public final String label;

    public final Validator validator;

    public NotificationParams(NotificationBuilder builder, OptionsHolder settings) {
        this.extras = builder.extras;
        this.tag = builder.tag;
        this.flags = builder.flags;
        this.priority = builder.priority;
        this.title = builder.title;
        this.intent = builder.intent;
        this.options = builder.options;
        this.resources = builder.resources;
        this.contextSource = builder.contextSource;
        this.channelSource = builder.channelSource;
        this.actionSource = builder.actionSource;
        this.label = builder.label;
        this.validator = builder.validator;
    }

    /**
     * A null or empty topic is rejected without consulting the validator. Any other topic is
     * decided by the validator, so a params object built without one throws NullPointerException
     * here.
     */
    public final boolean isAllowed(String topic) {
        if (TextUtils.isEmpty(topic)) {
            return false;
        } else {
            return this.validator.isValid(topic);
        }
    }
}
