/*
 * Holds a status entry with its comment, two flags, the users involved and the application. The
 * full constructor turns an empty comment into null through setStringToNullIfEmpty, which the
 * sibling model classes also call for their comment fields.
 */
package com.lordabex.models;

public class Status {
    
    public String status;
    
    public String comment;
    
    public String user_id;
    
    public boolean soft;
    
    public boolean favorite;
    
    public User changed_by_user;
    
    public long created_at;
    
    public Application application;
    
    public User user;
    
    public Status(String status, String comment, String user_id, boolean soft, boolean favorite, User changed_by_user,
                  long created_at, Application application, User user) {
        this.status = status;
        this.comment = setStringToNullIfEmpty(comment);
        this.user_id = user_id;
        this.soft = soft;
        this.favorite = favorite;
        this.changed_by_user = changed_by_user;
        this.created_at = created_at;
        this.application = application;
        this.user = user;
    }
    
    public Status() {
        this.status = null;
        this.comment = null;
        this.user_id = null;
        this.soft = false;
        this.favorite = false;
        this.changed_by_user = null;
        this.created_at = 0L;
        this.application = null;
        this.user = null;
    }
    
    /**
     * Returns null for null or for the empty string, and otherwise returns the argument unchanged;
     * equalsIgnoreCase against "" matches only a zero-length string, so " " is kept.
     */
    public static String setStringToNullIfEmpty(String checkString) {
        if (checkString == null) {
            return null;
        }
        return checkString.equalsIgnoreCase("") ? null : checkString;
    }
    
    /**
     * Nested holder for an application's name alone.
     */
    public static class Application {
        public String name;
        
        public Application(String name) {
            this.name = name;
        }
    }
}
