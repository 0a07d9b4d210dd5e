/*
 * Binds each History item to a historyrow view. The row shows the source, the comment (or the
 * status label when the comment is empty), the status indicator with full opacity for "in" and 0.7
 * for anything else, and the date with an optional "by" name. Every field is set on each call, so
 * a recycled row keeps nothing from its previous item.
 */
package com.daldaren.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lordabex.roundedstatusavatar.StatusIndicatorView;

import java.util.ArrayList;

public class HistoryAdapter extends ArrayAdapter<History> {
	public HistoryAdapter(Context context, ArrayList<History> users) {
		super(context, R.layout.historyrow, users);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		History h = getItem(position);
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			// Inflated without a parent, and reused through convertView afterwards.
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.historyrow, null);
		}
		// Lookup view for data population
		TextView from = ((TextView) convertView.findViewById(R.id.from));
		from.setText(getContext().getString(R.string.via_blank, h.from));
		
		TextView comment = ((TextView) convertView.findViewById(R.id.comment));
		comment.setText(h.comment);
		
		// Any status other than "in", case-insensitively, is shown as out.
		if (h.status.equalsIgnoreCase("in")) {
			StatusIndicatorView in = ((StatusIndicatorView) convertView.findViewById(R.id.status));
			in.setData("in");
			// A null, empty or literal "null" comment is replaced by the status label.
			if (h.comment == null) {
				comment.setText(getContext().getResources().getString(R.string.in));
			} else {
				if (h.comment.equalsIgnoreCase("")
						|| h.comment.equalsIgnoreCase("null"))
					comment.setText(getContext().getResources().getString(R.string.in));
			}
			(convertView.findViewById(R.id.ll)).setAlpha(1);
		} else {
			StatusIndicatorView out = ((StatusIndicatorView) convertView.findViewById(R.id.status));
			out.setData("out");
			if (h.comment == null) {
				comment.setText(getContext().getResources().getString(R.string.out));
			} else {
				if (h.comment.equalsIgnoreCase("")
						|| h.comment.equalsIgnoreCase("null"))
					comment.setText(getContext().getResources().getString(R.string.out));
			}
			(convertView.findViewById(R.id.ll)).setAlpha(0.7f);
		}

		TextView date = convertView.findViewById(R.id.date);
		
		String dateText = "";
		try {
			// A date that is non-numeric or outside int range leaves dateText empty, so the row
			// shows no date.
			long timestamp = Integer.parseInt(h.date);
			dateText = new DateFormat(getContext(), timestamp).format();
		} catch(Exception e){}
		
		// The fallback label is written back into the History item, so it stays on later binds.
		if (h.changed_by == null)
			h.changed_by = getContext().getString(R.string.deleted_user_lower);
		
		// An empty or literal "null" name shows the date alone.
		if (!h.changed_by.equalsIgnoreCase("null") && !h.changed_by.equalsIgnoreCase("")) {
			date.setText(dateText + " " + getContext().getString(R.string.by_blank, h.changed_by));
		} else
			date.setText(dateText);

		return convertView;
	}

}
