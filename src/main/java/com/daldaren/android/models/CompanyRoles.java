/*
 * Stores the company's roles as one list in preferences, kept sorted by name with case ignored.
 * updateList replaces the whole list after refreshing the current user's role, and updateItem
 * swaps in a single role by id. Both re-sort the list before writing it.
 */
package com.daldaren.android.models;

import com.daldaren.android.CurrentUser;
import com.daldaren.android.MyApplication;
import com.lordabex.models.Role;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CompanyRoles {

    private CompanyRoles() {
    }

    public static void updateList(List<Role> roles, long updated_at) {
        if (roles == null) {
            return;
        }

        // Runs before sorting. When a role with the current user's id has a different updated_at,
        // the user's role is replaced and the user is saved.
        updateCurrentUserRoleIfChanged(roles);

        // Sorts the caller's list in place.
        Collections.sort(roles, getRoleSortComparator());
        PreferenceHelper.putList("roles_list", roles);

        PreferenceHelper.put("lua_roles", updated_at);

        PreferenceHelper.put("updateStatus", 0L);
    }

    public static List<Role> listAll() {
        return PreferenceHelper.getList("roles_list", new ArrayList<Role>(), Role[].class);
    }

    public static void updateItem(Role role) {
        List<Role> roles = listAll();

        for (Role r : roles) {
            // The break comes right after remove, so the for-each iterator is never advanced after
            // the change and no ConcurrentModificationException arises. A role whose id is not
            // found is simply appended.
            if (role.id.equalsIgnoreCase(r.id)) {
                roles.remove(r);
                break;
            }
        }

        roles.add(role);
        Collections.sort(roles, getRoleSortComparator());
        PreferenceHelper.putList("roles_list", roles);
    }

    private static Comparator<Role> getRoleSortComparator() {
        return new Comparator<Role>() {
            @Override
            public int compare(Role first, Role second) {
                return first.name.compareToIgnoreCase(second.name);
            }
        };
    }

    private static void updateCurrentUserRoleIfChanged(List<Role> roles) {
        CurrentUser currentUser = MyApplication.getCurrentUser();
        Role currentRole = currentUser.role();

        for (Role tryRole : roles) {
            if (tryRole.id.equalsIgnoreCase(currentRole.id) && tryRole.updated_at != currentRole.updated_at) {
                currentUser.updateRole(tryRole);
                currentUser.save();
                break;
            }
        }
    }
}
