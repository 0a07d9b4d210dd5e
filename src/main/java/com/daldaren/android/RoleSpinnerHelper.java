/*
 * Builds role pickers and describes what each role permits. setupRoleSpinner fills a spinner with
 * role names and preselects the stored default role. On each selection it passes the role to an
 * optional listener and then calls roleCanAndCannots. That method sorts a fixed list of permission
 * names into granted and denied bullet lists by reading same-named boolean fields of the Role
 * through reflection.
 */
package com.daldaren.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.lordabex.models.Role;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class RoleSpinnerHelper {

    public void roleCanAndCannots(Role selectedRole, TextView tvCan, TextView tvCannot, View row1, View row2, Context context) {

        // Cleared first because the lists below are added with append, which would otherwise stack
        // onto the previous role's text.
        tvCan.setText("");
        tvCannot.setText("");

        List<String> can = new ArrayList<String>();
        List<String> cannot = new ArrayList<String>();

        // Each name must match both a string resource prefixed "role_" and a boolean field on
        // Role, so adding a permission means adding both.
        List<String> permissions = new ArrayList<String>();
        permissions.add("manage_company_and_users");
        permissions.add("billing");
        permissions.add("followed_users");
        permissions.add("reminders");
        permissions.add("safeties");
        permissions.add("user_board");
        permissions.add("manage_groups_and_memberships");
        permissions.add("manage_others_archives");
        permissions.add("manage_others_futures");
        permissions.add("manage_others_status");
        permissions.add("manage_own_archives");
        permissions.add("manage_own_futures");
        permissions.add("manage_own_status");
        permissions.add("view_others_archives");
        permissions.add("view_others_futures");
        permissions.add("view_others_reports");
        permissions.add("view_user_board_updated_at");

        for (String permission : permissions) {
            // A missing resource, a missing field or a null field value throws inside this block.
            // The catch only prints the error, so that permission appears in neither list.
            try {
                // Description string resource and Role field are both looked up by permission name
                String descriptionText = context.getString(context.getResources().getIdentifier("role_" + permission, "string", context.getPackageName()));
                boolean granted = (Boolean) selectedRole.getClass().getDeclaredField(permission).get(selectedRole);
                if (granted) {
                    can.add(descriptionText);
                }
                else {
                    cannot.add(descriptionText);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Example: a role granting only billing and reminders yields two bullets under can and
        // fifteen under cannot.
        for (String c : can) {
            tvCan.append("\u2022 " + c + "\n");
        }
        for (String c : cannot) {
            tvCannot.append("\u2022 " + c + "\n");
        }

        // A row whose list is empty is hidden, so a role granting every permission shows no cannot
        // row.
        if (can.size() == 0) {
            row1.setVisibility(View.GONE);
        }
        else {
            row1.setVisibility(View.VISIBLE);
        }

        if (cannot.size() == 0) {
            row2.setVisibility(View.GONE);
        }
        else {
            row2.setVisibility(View.VISIBLE);
        }

    }

    /** Hears each role chosen in the spinner. */
    public interface OnRoleChosen {
        void onRoleChosen(Role role);
    }

    /**
     * Fills the activity's role spinner with the roles and preselects the company's default role;
     * each choice goes to onChosen (if any), then the rows below list what the role can and cannot
     * do. Without roles the role section is hidden.
     */
    public void setupRoleSpinner(final Activity activity, final List<Role> roles, final OnRoleChosen onChosen) {
        if (roles.isEmpty()) {
            activity.findViewById(R.id.role_section).setVisibility(View.GONE);
            return;
        }
        // names is built in the same order as roles, so a spinner position indexes roles directly.
        List<String> names = new ArrayList<>();
        int selected = 0;
        // With no stored default, defaultRoleId is null and equalsIgnoreCase(null) is false, so
        // the first role stays selected. If several ids match, the last match wins.
        String defaultRoleId = PreferenceHelper.get("default_role_id", null, String.class);
        for (int i = 0; i < roles.size(); i++) {
            names.add(roles.get(i).name);
            if (roles.get(i).id.equalsIgnoreCase(defaultRoleId)) selected = i;
        }
        AppCompatSpinner roleSpinner = activity.findViewById(R.id.role_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        roleSpinner.setAdapter(adapter);
        roleSpinner.setSelection(selected);
        roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The listener runs before the can and cannot rows are refreshed.
                if (onChosen != null) onChosen.onRoleChosen(roles.get(position));
                roleCanAndCannots(roles.get(position), (TextView) activity.findViewById(R.id.can),
                        (TextView) activity.findViewById(R.id.cannot), activity.findViewById(R.id.row1), activity.findViewById(R.id.row2), activity);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    protected boolean isDebugBuild() {
        return false;
    }
}
