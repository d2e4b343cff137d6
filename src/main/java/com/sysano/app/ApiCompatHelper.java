/*
 * Gathers static wrappers over platform APIs for building content info, reading display rounded
 * corners and configuring installer sessions. Each method forwards its arguments to one platform
 * call and returns that call's result, with no checks of its own.
 */
package com.sysano.app;

import android.content.ClipData;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;

/** Thin wrappers around platform APIs only present on newer Android versions. */
public abstract class ApiCompatHelper {

    /**
     * Callers must check the SDK level first, because ContentInfo, RoundedCorner and
     * setRequireUserAction exist only from Android 12 (API 31).
     */
    public static ContentInfo.Builder createContentInfoBuilder(
                final ClipData clip, final int source
    ) {
        return new ContentInfo.Builder(clip, source);
    }
    public static void setContentLinkUri(
                final ContentInfo.Builder builder, final Uri uri
    ) {
        builder.setLinkUri(uri);
    }
    public static void setContentExtras(
                final ContentInfo.Builder builder, final Bundle extras
    ) {
        builder.setExtras(extras);
    }
    public static void setContentInfoFlags(
                final ContentInfo.Builder builder, final int flags
    ) {
        builder.setFlags(flags);
    }
    /**
     * The platform returns null when the display reports no rounded corner at that position, so
     * callers need a null check.
     */
    public static RoundedCorner getTopLeftRoundedCorner(final WindowInsets i) {
        return i.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
    }
    public static RoundedCorner getTopRightRoundedCorner(final WindowInsets i) {
        return i.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }
    /**
     * Marks the session as not needing user action; the platform may still ask the user when its
     * own conditions aren't met.
     */
    public static void setSessionUserActionNotRequired(final PackageInstaller.SessionParams p) {
        p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
