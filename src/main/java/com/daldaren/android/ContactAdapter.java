/*
 * ArrayAdapter that shows contacts and lets the user add each one as a member. Tapping a row's
 * siding calls usersCreate with the contact's name and email and the stored default role, and the
 * row shows a spinner while the request runs. On success the row is marked added, "updateBoard" is
 * zeroed and the response's Meta goes to CompareMeta. On failure the row is marked failed with a
 * message chosen from the error. Each change calls notifyDataSetChanged, and getView redraws the
 * row from the contact's activated value.
 */
package com.daldaren.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsnag.android.Severity;
import com.lordabex.CallAPI;
import com.lordabex.Callback;
import com.lordabex.models.CreateUserResponse;
import com.lordabex.models.User;

import java.util.ArrayList;

import retrofit2.Response;

public class ContactAdapter extends ArrayAdapter<Contact> {
    /**
     * These values are stored in Contact.activated; 0, the initial value, means the contact has
     * not been added yet.
     */
    static final int CONTACT_ADDED = 1;
    static final int CONTACT_FAILED = 2;
    static final int CONTACT_ADD_IN_PROGRESS = 3;
    Activity context;
    CallAPI api;
    /**
     * Sent as role_id with every create request; it is null when no default role is stored.
     */
    String role_id;

    public ContactAdapter(Activity context, CallAPI api, ArrayList<Contact> users) {
        super(context, R.layout.row10, users);
        this.context = context;
        this.api = api;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultRoleId = sp.getString("default_role_id", null);
        // The default role is read only once; later changes have to go through setRoleId.
        setRoleId(defaultRoleId);
    }

    @Override
    public boolean isEnabled(int position) {
        return false;//rows are not clickable, adding is handled by the row's own listener.
    }

    public void setRoleId(String roleId){
        role_id = roleId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Contact contact = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflating with a null parent ignores the layout params of the row layout's root
            // view.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row10, null);
        }
        // Lookup view for data population
        TextView tvName = convertView.findViewById(R.id.contactName);
        TextView tvEmail = convertView.findViewById(R.id.contactEmail);
        ImageView siding = convertView.findViewById(R.id.siding);

        // Populate the data into the template view using the data object
        tvName.setText(contact.name);
        tvEmail.setText(contact.email);
        siding.setColorFilter(ThemeAttributes.getColorFromAttribute(getContext(), contact.siding));

        // Set the state of the add button.
        setButtonState(convertView, contact);
        // The listener is attached to the siding image, not the add button, and is set again on
        // every bind so a recycled view acts on its current contact.
        siding.setOnClickListener(getButtonListener(contact));

        // Return the completed view to render on screen
        return convertView;
    }

    private View.OnClickListener getButtonListener(final Contact contact) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a request is running or after a success, so a contact
                // cannot be submitted twice. A failed row can be tapped again to retry.
                if (contact.activated == CONTACT_ADDED || contact.activated == CONTACT_ADD_IN_PROGRESS)return;
                contact.setActivated(CONTACT_ADD_IN_PROGRESS);
                notifyDataSetChanged();
                addUserTask(contact);
            }
        };
    }

    private void setButtonState(View convertView, Contact contact) {
        final ImageView addButton = convertView.findViewById(R.id.add);
        View progress = convertView.findViewById(R.id.progress);
        TextView errorTextView = convertView.findViewById(R.id.contactError);

        // Each bind resets all three views first, because a recycled row keeps the visibility left
        // by its previous contact.
        addButton.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        errorTextView.setVisibility(View.GONE);

        if (contact.activated == CONTACT_ADDED) {
            addButton.setImageResource(R.mipmap.ic_check);
        } else if (contact.activated == CONTACT_FAILED) {
            addButton.setImageResource(R.mipmap.ic_refresh);
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(contact.error);
        }else if (contact.activated == CONTACT_ADD_IN_PROGRESS) {
            addButton.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            addButton.setImageResource(R.mipmap.ic_add_user_menu);
        }
    }

    protected void addUserTask(final Contact contact) {
        final User user = new User();
        user.name = contact.name;
        user.email = contact.email;
        user.role_id = role_id;
        api.usersCreate(user,getCreateUserResponse(contact));
    }

    protected Callback<CreateUserResponse> getCreateUserResponse(final Contact contact) {
        return new Callback<CreateUserResponse>() {
            @Override
            public void onResponse(Response<CreateUserResponse> response) {
                //on success
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Zeroes "updateBoard" and commits synchronously before the row is updated.
                editor.putLong("updateBoard", 0);
                editor.commit();

                // The row switches to the success colour and clears any error left by an earlier
                // failed attempt.
                contact.setSidingColor(R.attr.successColor);
                contact.setError("");
                contact.setActivated(CONTACT_ADDED);
                notifyDataSetChanged();
                CreateUserResponse memberResponse = response.body();
                CompareMeta compareMeta = getCompareMeta();
                MyApplication app = (MyApplication) context.getApplicationContext();
                // The response's Meta can mark local data as stale, and CompareMeta turns that
                // into a background refresh.
                compareMeta.compare(app, memberResponse.meta);
                MyApplication.addBugsnagEvent("Added User from Contacts", Severity.INFO);
            }

            @Override
            public void onFailure(Throwable t) {
                contact.setSidingColor(R.attr.dangerColor);
                contact.setActivated(CONTACT_FAILED);
                String errorMsg = getRowSpecificErrorMessage(t);
                contact.setError(errorMsg);
                notifyDataSetChanged();
            }
        };
    }

    /**
     * The checks run in order: company limit, then invalid email, then taken email. Any other
     * error keeps the generic retry text.
     */
    protected String getRowSpecificErrorMessage(Throwable t) {
        String msg = context.getString(R.string.please_try_again);
        if (ParseError.isCompanyLimitReached(t)) {
            msg = context.getString(R.string.user_limit_reached);
        } else if (isEmailInvalid(t)) {
            msg = context.getString(R.string.format_error,context.getString(R.string.email),context.getString(R.string.invalid_er));
        } else if (isEmailTaken(t)) {
            msg = context.getString(R.string.format_error,context.getString(R.string.email),context.getString(R.string.taken));
        } else {
            // msg stays the retry text here; the result of parse is not used for the row.
            ParseError.parse(context, t);
        }
        return msg;
    }

    private boolean isEmailInvalid(Throwable t) {
        return ParseError.isKeyError(t, "email", "invalid");
    }

    private boolean isEmailTaken(Throwable t) {
        return ParseError.isKeyError(t, "email", "taken");
    }

    protected CompareMeta getCompareMeta() {
        return new CompareMeta();
    }
}
