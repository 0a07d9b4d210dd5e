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
     * Returns a square bitmap half the display width wide, or null on any failure. For example, a
     * 1080 px screen gives 540 x 540. AESCrypt.encrypt takes the password first, so userToken is
     * the key and text is the message.
     */
    public static Bitmap generate(String text, String userToken, Context context, QRCodeWriter writer) {
        try {
            String encryptedUserToken = AESCrypt.encrypt(userToken, text);
            int width = context.getResources().getDisplayMetrics().widthPixels / 2;
            // Characters listed in the second argument are left unescaped.
            String encode = Uri.encode(encryptedUserToken, "@#&=*+-_.,:!?()/~'%");
            BitMatrix result = writer.encode(encode,
                    BarcodeFormat.QR_CODE, width, width);

            Bitmap b = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            int white = ThemeAttributes.getColorFromAttribute(context, R.attr.defaultBackgroundColor);
            int black = ThemeAttributes.getColorFromAttribute(context, R.attr.barcodeColor);

            // i is the x coordinate and ii is the y coordinate. Both colours come from theme
            // attributes.
            for(int i = 0; i < width; i++){
                for(int ii = 0; ii < width; ii++)
                {
                    if(result.get(i, ii)) {
                        b.setPixel(i, ii, black);
                    }else{
                        b.setPixel(i, ii, white);
                    }
                }
            }
            return b;
        } catch (Exception e) {
            return null;
        }
    }
}
