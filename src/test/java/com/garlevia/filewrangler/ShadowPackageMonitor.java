package com.garlevia.filewrangler;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Robolectric's package manager has no package monitor callbacks, which the
 * platform's ShareActionProvider registers. Here the monitor simply hears of no package changes.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {
    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {}

    @Implementation
    protected void unregister() {}
}
