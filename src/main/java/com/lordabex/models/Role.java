/*
 * Role record: an id and name, seventeen boolean permission flags, and created and updated times
 * as longs. Both constructors only assign fields.
 */
package com.lordabex.models;

/**
 * A role and the permissions it grants. It has no destroy option.
 */
public class Role
{
    /**
     * Identifies the role; Company.default_role_id is a String of the same kind.
     */
    public String id;
    public String name;

    //permission flags
    public boolean billing;
    public boolean followed_users;
    public boolean reminders;
    public boolean safeties;
    public boolean manage_company_and_users;
    public boolean manage_groups_and_memberships;
    public boolean manage_others_archives;
    public boolean manage_others_futures;
    public boolean manage_others_status;
    public boolean manage_own_archives;
    public boolean manage_own_futures;
    public boolean manage_own_status;
    public boolean view_others_archives;
    public boolean view_others_futures;
    public boolean view_others_reports;
    public boolean view_user_board_updated_at;
    public boolean user_board;
    /**
     * Long values; the no-argument constructor sets both to 0.
     */
    public long created_at;
    public long updated_at;

    /**
     * Takes all 21 values positionally in field order; the 17 adjacent booleans mean a misplaced
     * argument still compiles but grants the wrong permission.
     */
    public Role(String id, String name, boolean billing, boolean followed_users, boolean reminders, boolean safeties, boolean manage_company_and_users, boolean manage_groups_and_memberships, boolean manage_others_archives, boolean manage_others_futures, boolean manage_others_status, boolean manage_own_archives, boolean manage_own_futures, boolean manage_own_status, boolean view_others_archives, boolean view_others_futures, boolean view_others_reports, boolean view_user_board_updated_at, boolean user_board, long created_at, long updated_at)
    {
        this.id = id;
        this.name = name;
        this.billing = billing;
        this.followed_users = followed_users;
        this.reminders = reminders;
        this.safeties = safeties;
        this.manage_company_and_users = manage_company_and_users;
        this.manage_groups_and_memberships = manage_groups_and_memberships;
        this.manage_others_archives = manage_others_archives;
        this.manage_others_futures = manage_others_futures;
        this.manage_others_status = manage_others_status;
        this.manage_own_archives = manage_own_archives;
        this.manage_own_futures = manage_own_futures;
        this.manage_own_status = manage_own_status;
        this.view_others_archives = view_others_archives;
        this.view_others_futures = view_others_futures;
        this.view_others_reports = view_others_reports;
        this.view_user_board_updated_at = view_user_board_updated_at;
        this.user_board = user_board;
        this.created_at = created_at;
        this.updated_at = updated_at;
    }

    /**
     * Builds a role that grants no permission: every flag is false, id and name are null, and both
     * times are 0.
     */
    public Role()
    {
        this.id = null;
        this.name = null;
        this.billing = false;
        this.followed_users = false;
        this.reminders = false;
        this.safeties = false;
        this.manage_company_and_users = false;
        this.manage_groups_and_memberships = false;
        this.manage_others_archives = false;
        this.manage_others_futures = false;
        this.manage_others_status = false;
        this.manage_own_archives = false;
        this.manage_own_futures = false;
        this.manage_own_status = false;
        this.view_others_archives = false;
        this.view_others_futures = false;
        this.view_others_reports = false;
        this.view_user_board_updated_at = false;
        this.user_board = false;
        this.created_at = 0L;
        this.updated_at = 0L;
    }
}
