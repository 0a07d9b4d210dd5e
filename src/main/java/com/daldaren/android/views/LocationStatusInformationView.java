/*
 * A RelativeLayout that inflates a status row and shows whether a user's status will be updated
 * automatically. setData branches on the status text. The value "off", in any letter case, hides
 * the indicator and shows the will-not-be-updated label with a "---" comment. Any other value
 * shows the indicator set to that status, the will-be-updated label and the given comment.
 */
package com.daldaren.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldaren.android.R;
import com.lordabex.roundedstatusavatar.StatusIndicatorView;

public class LocationStatusInformationView extends RelativeLayout {
    private Context context;

    private StatusIndicatorView statusIndicatorView;
    private TextView labelTextView;
    private TextView commentTextView;

    public LocationStatusInformationView(Context context) {
        super(context);
        init(context);
    }

    public LocationStatusInformationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Stored because the label strings are formatted later, in setSectionOff and setSectionOn.
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.location_status_information_view, this, true);

        statusIndicatorView = root.findViewById(R.id.statusIndicatorView);
        labelTextView = root.findViewById(R.id.labelTextView);
        commentTextView = root.findViewById(R.id.commentTextView);
    }

    public void setData(String status, String comment, String userName) {
        // status must not be null, since equalsIgnoreCase is called on it. "OFF" and "Off" both
        // take the off branch.
        if (status.equalsIgnoreCase("off")) {
            setSectionOff(userName);
        } else {
            setSectionOn(status, comment, userName);
        }
    }

    private void setSectionOff(String userName) {
        // The off state hides the indicator rather than passing "off" into it.
        statusIndicatorView.setVisibility(GONE);
        labelTextView.setText(context.getString(R.string.your_status_will_not_be_updated, userName));
        commentTextView.setText("---");
    }

    private void setSectionOn(String status, String comment, String userName) {
        statusIndicatorView.setVisibility(VISIBLE);
        statusIndicatorView.setData(status);
        labelTextView.setText(context.getString(R.string.your_status_will_be_updated, userName));
        // The comment is shown as given, so a null or empty comment appears as empty text, unlike
        // the off state's "---".
        commentTextView.setText(comment);
    }
}
