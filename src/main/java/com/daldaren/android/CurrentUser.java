/*
 * Persistent SugarRecord row for the signed-in user, with phones, group memberships and role
 * stored as JSON strings in plain columns. Converters serialise the lists and the Role with Gson,
 * and phones(), groups() and role() parse them back; a null column yields a new empty list or a
 * placeholder Role. updateRole() arms a flag so that the next save() publishes the role to the
 * application's roles observable. updateRoleId() arms that flag only when it finds a matching
 * company role.
 */
package com.daldaren.android;

import com.google.gson.Gson;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.daldaren.android.models.CompanyRoles;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.models.Membership;
import com.lordabex.models.Phone;
import com.lordabex.models.Role;
import com.lordabex.models.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CurrentUser extends SugarRecord {
    @Ignore
    private boolean notifyRoleObserverOnSave = false;

    public String user_id, name, email, image, status, comment, details, phones, groups, role;

    public CurrentUser(){}

    /**
     * user.status must be non-null, since both status and comment are read from it.
     */
    public CurrentUser(User user){
        user_id = user.id;
        name = user.name;
        email = user.email;
        image = user.image_url;
        status = user.status.status;
        comment = user.status.comment;
        details = user.details;

        phones = phonesToString(user.phones);
        groups = groupsToString(user.memberships);
        role = roleToString(user.roles);
    }

    public CurrentUser(String user_id, String name, String email, String image, String status, String comment, String details, List<Phone> phones, List<Membership> groups, Role role){
        this.user_id = user_id;
        this.name = name;
        this.email = email;
        this.image = image;
        this.status = status;
        this.comment = comment;
        this.details = details;

        this.phones = phonesToString(phones);
        this.groups = groupsToString(groups);
        this.role = roleToString(role);
    }

    public static String phonesToString(List<Phone> phones){
        // A null list is stored as an empty JSON array, so this converter never returns a null
        // column value.
        if(phones == null)return new Gson().toJson(new ArrayList<>());
        return new Gson().toJson(phones);
    }

    public List<Phone> phones(){
        if(phones == null)return new ArrayList<>();
        // The result is wrapped in a new ArrayList so callers can add to it; Arrays.asList alone
        // gives a fixed-size list.
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(phones, Phone[].class)));
    }

    public static String groupsToString(List<Membership> groups){
        if(groups == null)return new Gson().toJson(new ArrayList<>());
        // Before serialising, this copies each membership's nested group id into group_id. It
        // changes the caller's Membership objects and needs every group to be non-null.
        for (int i = 0; i < groups.size(); i++) {
            groups.get(i).group_id = groups.get(i).group.id;
        }
        return new Gson().toJson(groups);
    }

    public List<Membership> groups(){
        if(groups == null)return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(groups, Membership[].class)));
    }

    private String roleToString(Role role) {
        if(role == null)return null;
        return new Gson().toJson(role);
    }

    public Role role(){
        // A null column returns a new placeholder Role built from fixed values rather than null,
        // so callers need no null check.
        if(role == null)return new Role("-1", "Role", false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, true, 0, 0);

        return new Gson().fromJson(role, Role.class);
    }

    public void updateRole(Role role) {
        this.role = roleToString(role);

        notifyRoleObserverOnSave = true;
    }

    public void updateRoleId(String id){
        if(id == null)return;
        Role role = role();
        // Nothing changes when the stored role already has this id, compared ignoring case.
        if(!id.equalsIgnoreCase(role.id)){
            for (Role companyRole : CompanyRoles.listAll()) {
                if(companyRole.id.equalsIgnoreCase(id)){
                    updateRole(companyRole);
                    return;
                }
            }
            //we didn't find any so we'll manually alter it
            role.id = id;
            role.updated_at = -1;
            // This path writes the column directly and does not arm the observer flag, so save()
            // will not publish this change.
            this.role = roleToString(role);
        }
    }

    @Override
    public long save() {
        // The row is written first; afterwards the role is read back from the column and sent to
        // the observable. The flag is cleared before notifying, so each updateRole() leads to one
        // notification.
        long id = super.save();
        if(notifyRoleObserverOnSave){
            notifyRoleObserverOnSave = false;
            ((MyApplication)ContextHelper.get()).getObservables().roles().notify(role());
        }

        return id;
    }
}
