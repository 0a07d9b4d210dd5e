/*
 * Custom View that draws a round avatar from a name, a status and either a ready Bitmap or an
 * image link fetched with Glide. setData with a link stores the values, clears the old bitmap,
 * redraws at once and posts a load. A finished load is applied only if its link still equals the
 * avatar field. dispatchDraw hands the drawing to AvatarCanvasHelper, with the width as the size.
 */
package com.lordabex.roundedstatusavatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lordabex.roundedstatusavatar.avatar.AvatarCanvasHelper;

public class RoundedAvatarView extends View {

    private Bitmap avatarBitmap = null;
    /**
     * Non-null starting values let isDataUnchanged call equalsIgnoreCase before any data has been
     * set.
     */
    private String name = " ";
    private String status = "";
    private String avatar = "";
    private boolean transparentIfOut = true;

    public RoundedAvatarView(Context context) {
        super(context);
    }

    public RoundedAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedAvatarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTransparentIfOut(boolean transparentIfOut) {
        this.transparentIfOut = transparentIfOut;
    }

    /**
     * Public interface to pass in data to the view.
     */
    public void setData(String name, String status, String imageURL, Context appContext) {
        // Skips all work, including a new image load, when the name, status and link all match the
        // current ones, ignoring case.
        if (isDataUnchanged(name, status, imageURL))
            return;
        this.name = name;
        this.status = status;
        avatarBitmap = null;
        avatar = imageURL;
        AccessibilityHelper.updateAccessibility(status, this);
        invalidate();
        loadAvatarInBackground(imageURL, appContext);
    }

    /**
     * Public interface to pass in data to the view.
     * @param bitmap - the Android Bitmap of the avatar, which has already been loaded.
     */
    public void setData(String name, String status, Bitmap bitmap) {
        this.name = name;
        this.status = status;
        this.avatarBitmap = bitmap;
        // No link is current now, so a load still pending for an earlier one is ignored.
        avatar = "";
        invalidate();
    }

    private void loadAvatarInBackground(String url, Context appContext) {
        if (url == null || url.trim().isEmpty())
            return;

        post(loadImageRunnable(url, appContext));
    }

    private boolean isDataUnchanged(String newName, String newStatus, String newAvatar) {
        // String.valueOf turns a null link into "null", so a null link equals a stored null and no
        // method is called on null.
        return name.equalsIgnoreCase(newName) && status.equalsIgnoreCase(newStatus) && String.valueOf(avatar).equalsIgnoreCase(String.valueOf(newAvatar));
    }

    private Runnable loadImageRunnable(final String imageURL, final Context applicationContext) {
        return new Runnable() {
            @Override
            public void run() {
                // Runs later from the view's message queue. If the width is still 0, the load is
                // dropped and not retried.
                int viewSize = getWidth();
                if (viewSize == 0)
                    return;

                // The target is width by width, matching the square the view draws.
                Glide.with(applicationContext)
                        .asBitmap()
                        .load(imageURL)
                        .into(getBitmapTarget(viewSize, viewSize, imageURL));
            }
        };
    }

    private SimpleTarget<Bitmap> getBitmapTarget(int width, int height, final String imageURL) {
        return new SimpleTarget<Bitmap>(width, height) {
            @Override
            public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                // A load for an older link can finish late, and comparing it with the current
                // avatar discards it. The Bitmap setData sets avatar to "", so every pending load
                // is discarded.
                if (imageURL.equals(avatar)) {
                    avatarBitmap = resource;
                    invalidate();
                }
            }
        };
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec)
    {
        // Trick the system to think alway this view has the same width and height.
        int size = Math.min(MeasureSpec.makeMeasureSpec(wSpec, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(hSpec, MeasureSpec.EXACTLY));
        super.onMeasure(size, size);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int size = getWidth();
        if (size != 0) {
            new AvatarCanvasHelper(canvas, transparentIfOut).drawBitmaps(size, avatarBitmap, name, status);
        }
        super.dispatchDraw(canvas);
    }
}
