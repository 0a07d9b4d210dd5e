package com.daldaren.android;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lordabex.models.Role;

import java.util.ArrayList;
import java.util.List;

public class RoleSpinnerHelper {

    public void roleCanAndCannots(Role selectedRole, TextView tvCan, TextView tvCannot, View row1, View row2, Context context) {

        // Cleared first because the lists below are appended to the existing text.
        tvCan.setText("");
        tvCannot.setText("");

        List<String> can = new ArrayList<String>();
        List<String> cannot = new ArrayList<String>();

        // This list sets the display order. Each name must equal a Boolean field on Role.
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
            try {
                // Description string resource and Role field are both looked up by permission name
                String descriptionText = context.getString(context.getResources().getIdentifier("role_" + permission, "string", context.getPackageName()));
                boolean activeRole = (Boolean) selectedRole.getClass().getDeclaredField(permission).get(selectedRole);
                if (activeRole) {
                    can.add(descriptionText);
                }
                else {
                    cannot.add(descriptionText);
                }
            }
            catch(Exception e) {
                // A missing string resource, a missing field or a null Boolean lands here, and
                // that permission appears in neither list.
                e.printStackTrace();
            }
        }

        for (String c : can) {
            tvCan.append("\u2022 " + c + "\n");
        }
        for (String c : cannot) {
            tvCannot.append("\u2022 " + c + "\n");
        }

        // A row is hidden when its list is empty, for example a role with every permission hides
        // the "cannot" row.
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

    protected boolean isDebugBuild() {
        return false;
    }
}
