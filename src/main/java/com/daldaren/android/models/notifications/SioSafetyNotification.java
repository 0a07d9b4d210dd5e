/*
 * Builds high-importance safety notifications. The nested Builder gives the generic
 * SioNotification builder a fixed id string, a description taken from string resources,
 * IMPORTANCE_HIGH and a bundled raw sound. build() then wraps the builder in a
 * SioSafetyNotification. Callers create a Builder with a title and text and call build().
 */
package com.daldaren.android.models.notifications;

import android.app.NotificationManager;
import android.net.Uri;

import com.daldaren.android.R;
import com.lordabex.libraries.ContextHelper;

public class SioSafetyNotification extends SioNotification {

    /**
     * Protected, so code outside this package and its subclasses can get instances only from
     * Builder.build().
     */
    protected SioSafetyNotification(SioNotification.Builder<?> builder) {
        super(builder);
    }

    public static class Builder extends SioNotification.Builder<Builder> {

        public Builder(String title, String text) {
            super(title, text);
        }

        protected String getDescription() {
            return ContextHelper.get().getString(R.string.safety_notifications);
        }

        protected int getImportance() {
            return NotificationManager.IMPORTANCE_HIGH;
        }

        @Override
        protected String getId() {
            return "com.daldaren.android.safety";
        }

        @Override
        protected Uri getSound() {
            return getUriForSound(R.raw.glossy_interface_19);
        }

        public SioSafetyNotification build() {
            return new SioSafetyNotification(this);
        }
    }
}
