/*
 * Builds a themed QR code bitmap from text that is first AES-encrypted with the user token as the
 * password and then URI-encoded. The square bitmap is half the screen width on each side, and each
 * matrix cell is painted in the theme's barcode or background colour.
 */
package com.daldaren.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.scottyab.aescrypt.AESCrypt;

public class BarcodeGenerator {

    /**
     * Any failure in encryption, encoding or drawing is caught and returns null, so callers must
     * handle a null bitmap. The writer is passed in rather than created here.
     */
    public static Bitmap generate(String text, String userToken, Context context, QRCodeWriter writer) {
        try {
            String encryptedText = AESCrypt.encrypt(userToken, text);
            int width = context.getResources().getDisplayMetrics().widthPixels / 2;
            // Uri.encode leaves the characters in the second argument as they are and
            // percent-encodes the rest.
            String encodedText = Uri.encode(encryptedText, "@#&=*+-_.,:!?()/~'%");
            BitMatrix result = writer.encode(encodedText,
                    BarcodeFormat.QR_CODE, width, width);

            // Example: a 1080-pixel-wide screen gives a 540×540 bitmap, filled with 291,600
            // setPixel calls.
            Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            int backgroundColor = ThemeAttributes.getColorFromAttribute(context, R.attr.defaultBackgroundColor);
            int barcodeColor = ThemeAttributes.getColorFromAttribute(context, R.attr.barcodeColor);

            // Both colours come from theme attributes.
            for(int x = 0; x < width; x++){
                for(int y = 0; y < width; y++)
                {
                    if(result.get(x, y)) {
                        bitmap.setPixel(x, y, barcodeColor);
                    }else{
                        bitmap.setPixel(x, y, backgroundColor);
                    }
                }
            }
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
