/*
 * Builds skipped-update notifications at default importance. The nested Builder gives the generic
 * SioNotification builder a fixed id string, a description from the overwrite_protection string
 * and its own bundled raw sound. build() wraps that builder in a SioSkippedUpdateNotification.
 * Callers create a Builder with a title and text, then call build().
 */
package com.daldaren.android.models.notifications;

import android.app.NotificationManager;
import android.net.Uri;

import com.daldaren.android.R;
import com.lordabex.libraries.ContextHelper;

public class SioSkippedUpdateNotification extends SioNotification {

    /**
     * Protected, so code outside this package and its subclasses can get instances only through
     * Builder.build().
     */
    protected SioSkippedUpdateNotification(SioNotification.Builder<?> builder) {
        super(builder);
    }

    public static class Builder extends SioNotification.Builder<Builder> {

        public Builder(String title, String text) {
            super(title, text);
        }

        protected String getDescription() {
            return ContextHelper.get().getString(R.string.overwrite_protection);
        }

        protected int getImportance() {
            return NotificationManager.IMPORTANCE_DEFAULT;
        }

        @Override
        protected String getId() {
            return "com.daldaren.android.skipped";
        }

        @Override
        protected Uri getSound() {
            return getUriForSound(R.raw.glossy_interface_56);
        }

        public SioSkippedUpdateNotification build() {
            return new SioSkippedUpdateNotification(this);
        }
    }
}
