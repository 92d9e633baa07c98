/*
 * Mutable builder for notification parameters. Extras and tag are required and checked non-null at
 * construction, while the other fields are assigned directly and later copied by
 * NotificationParams.
 */
package app.support;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import app.messaging.Validator;
import com.google.android.gms.common.internal.Preconditions;

public final class NotificationBuilder {
    public final Bundle extras;

    public final String tag;

    public int flags;

    public int priority;

    public CharSequence title;

    public Intent intent;

    public Bundle options;

    public Resources resources;

    public ContextSource contextSource;

    public ChannelIdSource channelSource;

    public ActionSource actionSource;

    public String label;

    public Validator validator;

    public NotificationBuilder(Bundle extras, String tag) {
        Preconditions.checkNotNull(extras);
        this.extras = extras;
        Preconditions.checkNotNull(tag);
        this.tag = tag;
        // Priority starts at -1 and options at the shared empty bundle until a caller sets them.
        this.priority = -1;
        this.options = Bundle.EMPTY;
    }
}
