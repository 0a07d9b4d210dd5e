/*
 * A status and comment applied at apply_at, with the owning user id and a changed_by_user object.
 */
package com.lordabex.models;

public class Future
{
    public String id;
    public String status;
    public String comment;
    public long apply_at;
    public String user_id;
    public User changed_by_user;

    public Future(String id, String status, String comment, long apply_at, String user_id, User changed_by_user)
    {
        this.id = id;
        this.status = status;
        // As in Favorite, the comment goes through Status.setStringToNullIfEmpty; the other fields
        // are stored as given.
        this.comment = Status.setStringToNullIfEmpty(comment);
        this.apply_at = apply_at;
        this.user_id = user_id;
        this.changed_by_user = changed_by_user;
    }
}
