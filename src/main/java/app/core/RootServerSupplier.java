/*
 * Singleton Kotlin Function0 returning SiteManager.baseUrl as it stands at each call.
 */
package app.core;

import app.site.SiteManager;

import kotlin.jvm.functions.Function0;

public final class RootServerSupplier implements Function0 {
    public static final RootServerSupplier INSTANCE = new RootServerSupplier();

    @Override
    public final Object invoke() {
        return SiteManager.baseUrl;
    }
}
