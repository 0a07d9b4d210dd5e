/*
 * A RelativeLayout that inflates a load-failure layout into itself and exposes its title, text,
 * visibility and an optional retry action. The XML constructor also reads warningTitle and
 * warningText from the WarningFailureView styleable, which it shares with EmptyListWarningView.
 * The code-only constructor leaves the texts as the layout defines them.
 */
package com.daldaren.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldaren.android.R;

public class ContentLoadFailureView extends RelativeLayout {
    private View root;
    private TextView error_title;
    private TextView error_text;

    private View retry_button;
    private View retry_click;

    public ContentLoadFailureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must come first, because applyAttributes writes into the TextViews that init looks
        // up.
        init(context);
        applyAttributes(context, attrs);
    }

    public ContentLoadFailureView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so hide and show change this
        // layout's own visibility.
        root = inflater.inflate(R.layout.contentloadfailureview, this, true);

        error_title = root.findViewById(R.id.empty_text1);
        error_text = root.findViewById(R.id.empty_text2);

        // The view shown or hidden (retry_button) is a different view from the one that receives
        // the click listener (retry_click).
        retry_button = root.findViewById(R.id.retry_link);
        retry_click = root.findViewById(R.id.retry_click);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WarningFailureView, 0, 0);
        try {
            // Either is null when the attribute is not set.
            String title = a.getString(R.styleable.WarningFailureView_warningTitle);
            String text = a.getString(R.styleable.WarningFailureView_warningText);
            // A null from an unset attribute goes to setText, which TextView shows as empty, so
            // this replaces any text set in the layout.
            setTitle(title);
            setText(text);
        } finally {
            // Recycling in finally returns the TypedArray even when reading an attribute throws.
            a.recycle();
        }
    }

    public void hide() {
        root.setVisibility(GONE);
    }

    public void show() {
        root.setVisibility(VISIBLE);
    }

    public void enableRetry(View.OnClickListener listener) {
        retry_button.setVisibility(View.VISIBLE);
        retry_click.setOnClickListener(listener);
    }

    /**
     * The listener is cleared as well as the control hidden, because the click target is a
     * separate view from the one being hidden.
     */
    public void disableRetry() {
        retry_button.setVisibility(View.GONE);
        retry_click.setOnClickListener(null);
    }

    public void setTitle(String text) {
        error_title.setText(text);
    }

    public void setText(String text) {
        error_text.setText(text);
    }
}
