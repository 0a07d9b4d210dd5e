/*
 * Base list adapter for feature rows that show a name, an enabled or disabled icon tinted from the
 * theme, and an optional multiselect checkbox. Subclasses only choose the two icons. Row values
 * are read by reflection from the fields "name", "enabled" and "isMultiselectChecked", looked up
 * by those exact names on the item's class. An item type lacking any of them makes getView throw.
 * Multiselect mode is one flag for all rows. Setting it only stores the flag, and rows show or
 * hide their checkbox the next time they are bound.
 */
package com.daldaren.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.daldaren.android.R;
import com.daldaren.android.ThemeAttributes;

import java.lang.reflect.Field;
import java.util.ArrayList;

public abstract class AsuFeatureListAdapter<T> extends ArrayAdapter<T> {
    boolean multiselectMode = false;

    protected AsuFeatureListAdapter(Context context, ArrayList<T> list) {
        super(context, R.layout.locationrow, list);
    }

    public void setMultiselectMode(boolean enabled) {
        multiselectMode = enabled;
    }

    public boolean isInMultiselectMode() {
        return multiselectMode;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        T item = getItem(position);

        // A recycled row is reused as is. Every bound value below is written on each call, so
        // nothing from the previous item is left showing.
        if (v == null)
            v = LayoutInflater.from(getContext()).inflate(R.layout.locationrow, null);

        TextView title = v.findViewById(R.id.textview);
        ImageView icon = v.findViewById(R.id.location);
        AppCompatCheckBox cb = v.findViewById(R.id.checkbox);

        String name = (String) getFieldValue(item, "name");
        title.setText(name);

        setEnabledState(item, title, icon);
        // Visible in multiselect mode; otherwise GONE, so the checkbox takes no space.
        setMultiselectState(cb);

        // due to view holders, this could well be dirty, so set it based on the object value
        cb.setChecked((Boolean) getFieldValue(item, "isMultiselectChecked"));

        // The item is kept as the title's tag, so code holding the row view can get the item back
        // from it.
        title.setTag(item);

        return v;
    }

    private void setMultiselectState(AppCompatCheckBox cb) {
        if (multiselectMode)
            cb.setVisibility(View.VISIBLE);
        else
            cb.setVisibility(View.GONE);
    }

    private void setEnabledState(T item, TextView title, ImageView icon) {
        Context context = getContext();

        // The field value is cast to Boolean and unboxed. A null value throws a
        // NullPointerException, and a value of another type throws a ClassCastException.
        if ((Boolean) getFieldValue(item, "enabled")) {
            updateIcon(icon, getEnabledIcon(), context.getString(R.string.notification_enabled), R.attr.colorAccent);
            updateTitleColor(title, R.attr.colorAccent);
        } else {
            updateIcon(icon, getDisabledIcon(), context.getString(R.string.disabled), R.attr.mutedTextColor);
            updateTitleColor(title, R.attr.mutedTextColor);
        }
    }

    private void updateIcon(ImageView icon, int resource, String contentDescription, int color) {
        icon.setImageResource(resource);
        icon.setContentDescription(contentDescription);
        // The theme attribute is resolved to a colour for the current context, then used to tint
        // the icon.
        icon.setColorFilter(ThemeAttributes.getColorFromAttribute(getContext(), color));
    }

    private void updateTitleColor(TextView title, int attributeColor) {
        title.setTextColor(ThemeAttributes.getColorFromAttribute(getContext(), attributeColor));
    }

    protected abstract int getEnabledIcon();

    protected abstract int getDisabledIcon();

    // reads a field by reflection, so every item type must declare the looked-up fields
    private Object getFieldValue(T object, String fieldName) {
        try {
            // getDeclaredField sees only fields declared on the item's own runtime class, not
            // fields inherited from a superclass. setAccessible allows private fields.
            final Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            // Every failure, such as a missing field or denied access, becomes one
            // IllegalArgumentException that keeps the original cause.
            throw new IllegalArgumentException("No such field (" + fieldName + ") exists on this object", e);
        }
    }

}
