/*
 * Data holder for a company: its identity, per-type trigger and setting lists, billing with a
 * nested plan, and a default role id. Both constructors only assign fields.
 */
package com.lordabex.models;

import java.util.List;

public class Company
{
    public String id;
    public String name;
    /**
     * Kept as an opaque string; nothing in this class reads it.
     */
    public String badge_salt;
    public boolean scheduled_statuses;
    /**
     * These lists are null after the no-argument constructor, not empty, so callers must check for
     * null before iterating.
     */
    public List<Beacon> beacons;
    public List<Favorite> favorites;
    public List<Fence> fences;
    public List<Group> groups;
    public List<Network> networks;
    public List<Role> roles;
    public String logo_url;
    /**
     * Stored as a long number with no unit conversion here; the no-argument constructor sets it to
     * 0.
     */
    public long created_at;
    public Billing billing;
    public String default_role_id;

    /**
     * Takes all 14 fields positionally in declaration order; the lists are stored as given, not
     * copied here.
     */
    public Company(String id, String name, String badge_salt, boolean scheduled_statuses, List<Beacon> beacons, List<Favorite> favorites, List<Fence> fences, List<Group> groups, List<Network> networks, List<Role> roles, String logo_url, long created_at, Billing billing, String default_role_id)
    {
        this.id = id;
        this.name = name;
        this.badge_salt = badge_salt;
        this.scheduled_statuses = scheduled_statuses;
        this.beacons = beacons;
        this.favorites = favorites;
        this.fences = fences;
        this.groups = groups;
        this.networks = networks;
        this.roles = roles;
        this.logo_url = logo_url;
        this.created_at = created_at;
        this.billing = billing;
        this.default_role_id = default_role_id;
    }

    /**
     * Sets every reference field to null, the flag to false and created_at to 0.
     */
    public Company()
    {
        this.id = null;
        this.name = null;
        this.badge_salt = null;
        this.scheduled_statuses = false;
        this.beacons = null;
        this.favorites = null;
        this.fences = null;
        this.groups = null;
        this.networks = null;
        this.roles = null;
        this.logo_url = null;
        this.created_at = 0L;
        this.billing = null;
        this.default_role_id = null;
    }

    /**
     * Billing state with an active flag, an admin name, the next billing date as a string, and the
     * nested Plan.
     */
    public static class Billing
    {
        public boolean active;
        public String admin_name;
        public String next_billing_date;
        public Plan plan;

        public Billing(boolean active, String admin_name, String next_billing_date, Plan plan)
        {
            this.active = active;
            this.admin_name = admin_name;
            this.next_billing_date = next_billing_date;
            this.plan = plan;
        }

        /**
         * Plan details: a name, an int limit, a push flag, a provider string, a trial flag and two
         * counts.
         */
        public static class Plan
        {
            public String name;
            public int limit;
            public boolean push;
            public String provider;
            public boolean trial;
            public int sub_company_count;
            public int user_count;

            public Plan(String name, int limit, boolean push, String provider, boolean trial, int sub_company_count, int user_count)
            {
                this.name = name;
                this.limit = limit;
                this.push = push;
                this.provider = provider;
                this.trial = trial;
                this.sub_company_count = sub_company_count;
                this.user_count = user_count;
            }
        }
    }
}
