/*
 * Holds a user's profile, phones, memberships, current status and recent statuses as public
 * fields. The full constructor assigns each argument, so the lists are shared with the caller
 * rather than copied, and the no-argument constructor leaves references null and timestamps at 0.
 */
package com.lordabex.models;

import java.math.BigDecimal;
import java.util.List;

public class User {

    public String id;

    public String name;

    public String email;

    public String image_url;

    public String details;

    public List<Phone> phones;

    public List<Membership> memberships;

    public Status status;

    public long created_at;

    public long updated_at;

    public List<Status> recents;

    public String lang;

    /**
     * A BigDecimal, unlike the long timestamps, so it can be null when unset.
     */
    public BigDecimal cached_at;

    public String role_id;

    public Role roles;

    /**
     * Neither constructor sets company_id, so it stays null until it is assigned directly.
     */
    public String company_id;

    /**
     * The parameters do not follow the field order: memberships comes before phones here, so
     * callers must pass them in this order.
     */
    public User(String id, String name, String email, String image_url, String details,
                List<Membership> memberships, List<Phone> phones, Status status, long created_at, long updated_at,
                List<Status> recents, String lang, BigDecimal cached_at, String role_id, Role roles) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.image_url = image_url;
        this.details = details;
        this.phones = phones;
        this.memberships = memberships;
        this.status = status;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.recents = recents;
        this.lang = lang;
        this.cached_at = cached_at;
        this.role_id = role_id;
        this.roles = roles;
    }

    public User() {
        this.id = null;
        this.name = null;
        this.email = null;
        this.image_url = null;
        this.details = null;
        this.phones = null;
        this.memberships = null;
        this.status = null;
        this.created_at = 0L;
        this.updated_at = 0L;
        this.recents = null;
        this.lang = null;
        this.cached_at = null;
        this.role_id = null;
        this.roles = null;
    }

}
