package com.lordabex.roundedstatusavatar;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

public class AccessibilityHelper {

    private AccessibilityHelper() {
        // NO-OP
    }

    /**
     * Update the Content Description of a View (used by screenreaders
     * to discern the purpose and nature of Views that show images or details)
     * dynamically from String resources, strings.xml.
     * The key is used directly as the name of the string resource;
     * if no such resource exists, the Content Description is cleared.
     */
    protected static void updateAccessibility(String stringKey, View view) {
        try {
            Context context = view.getContext();
            // getIdentifier returns 0 when no string has that name. getString(0) then throws
            // NotFoundException, and the catch clears the description.
            int id = view.getResources().getIdentifier(stringKey, "string", context.getPackageName());
            view.setContentDescription(context.getString(id));
        }
        catch(Resources.NotFoundException notFound) {
            view.setContentDescription(null);
        }
    }
}
