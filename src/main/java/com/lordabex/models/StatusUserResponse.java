/*
 * Carries one status with its comment, the user it belongs to, the user who changed it and a
 * timestamp; an empty comment is stored as null.
 */
package com.lordabex.models;

public class StatusUserResponse {
    
    public String status;
    
    public String comment;
    
    public User user;
    
    public User changed_by_user;
    
    public long created_at;
    
    public StatusUserResponse(String status, String comment, User user, User changed_by_user, long created_at) {
        this.status = status;
        this.comment = Status.setStringToNullIfEmpty(comment);
        this.user = user;
        this.changed_by_user = changed_by_user;
        this.created_at = created_at;
    }
}
