/*
 * A RelativeLayout that inflates an empty-list layout into itself and shows an icon, a title and a
 * text. The XML constructor reads warningTitle, warningText and warningIcon from the
 * WarningFailureView styleable, which it shares with ContentLoadFailureView, and applies them
 * through the public setters. The code-only constructor skips this, so the layout's own content
 * stays until a setter is called.
 */
package com.daldaren.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldaren.android.R;

public class EmptyListWarningView extends RelativeLayout {
    private View root;
    private ImageView icon;
    private TextView error_title;
    private TextView error_text;

    public EmptyListWarningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run before applyAttributes, because the setters it calls write into the views
        // that init finds.
        init(context);
        applyAttributes(context, attrs);
    }

    public EmptyListWarningView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view, so hide and show toggle the whole
        // widget.
        root = inflater.inflate(R.layout.emptylistwarningview, this, true);

        icon = root.findViewById(R.id.empty_image);
        error_title = root.findViewById(R.id.empty_text1);
        error_text = root.findViewById(R.id.empty_text2);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WarningFailureView, 0, 0);
        try {
            String title = a.getString(R.styleable.WarningFailureView_warningTitle);
            String text = a.getString(R.styleable.WarningFailureView_warningText);
            // The icon resource is 0 when the attribute is absent.
            int icon = a.getResourceId(R.styleable.WarningFailureView_warningIcon, 0);
            // An attribute left out of the XML still replaces the layout's value: a null text
            // shows as empty.
            setTitle(title);
            setText(text);
            // An XML-inflated view without warningIcon passes resource id 0 here.
            setIcon(icon);
        } finally {
            a.recycle();
        }
    }

    public void hide() {
        root.setVisibility(GONE);
    }

    public void show() {
        root.setVisibility(VISIBLE);
    }

    public void setTitle(String title) {
        error_title.setText(title);
    }

    public void setText(String text) {
        error_text.setText(text);
    }

    public void setIcon(int icon) {
        this.icon.setImageResource(icon);
    }
}
