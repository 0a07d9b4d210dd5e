/*
 * Holds one record's fields as public mutable values. The full constructor copies each argument as
 * given, and the no-argument constructor leaves every reference field null and both timestamps at
 * 0.
 */
package com.lordabex.models;

public class Safety {
    
    public String id;
    
    public String name;
    
    public String group_id;
    
    public String device_id;
    
    public String run_time;
    
    public String run_time_zone;
    
    public String status;
    
    /**
     * Boxed Integer rather than int, so it can be null, as the no-argument constructor leaves it.
     */
    public Integer unsafe_after;
    
    public String wdays;
    
    public long created_at;
    
    public long updated_at;
    
    public Safety(String id, String name, String group_id, String device_id, String run_time, String run_time_zone,
                  String status, Integer unsafe_after, String wdays, long created_at, long updated_at) {
        this.id = id;
        this.name = name;
        this.group_id = group_id;
        this.device_id = device_id;
        this.run_time = run_time;
        this.run_time_zone = run_time_zone;
        this.status = status;
        this.unsafe_after = unsafe_after;
        this.wdays = wdays;
        this.created_at = created_at;
        this.updated_at = updated_at;
    }
    
    /**
     * Timestamps are primitive longs and cannot be null, so 0 marks them as unset here.
     */
    public Safety() {
        this.id = null;
        this.name = null;
        this.group_id = null;
        this.device_id = null;
        this.run_time = null;
        this.run_time_zone = null;
        this.status = null;
        this.unsafe_after = null;
        this.wdays = null;
        this.created_at = 0L;
        this.updated_at = 0L;
    }
}
