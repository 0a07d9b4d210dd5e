/*
 * Fixed colours that PaintHelper uses for the avatar background, the border and the "in" and "out"
 * indicators, each parsed once when the class loads.
 */
package com.lordabex.roundedstatusavatar;

import android.graphics.Color;

public final class Constants {

    public static final int COLOR_BACKGROUND = Color.parseColor("#c0c0c0"); // grey
    public static final int COLOR_BORDER = Color.parseColor("#777777"); // darkish grey
    public static final int COLOR_IN = Color.parseColor("#59d12a"); // green
    public static final int COLOR_OUT = Color.parseColor("#db3434"); // red

    private Constants() {
        // NO-OP
    }
}
