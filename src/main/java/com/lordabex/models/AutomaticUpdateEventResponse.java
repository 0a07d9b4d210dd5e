/*
 * Response holding a list of event ids, each paired with an errors object, plus the shared meta
 * block.
 */
package com.lordabex.models;

import com.google.gson.JsonObject;

import java.util.List;

public class AutomaticUpdateEventResponse extends BaseResponse
{
    public List<AutomaticUpdateEventId> automatic_update_events;

    public AutomaticUpdateEventResponse(List<AutomaticUpdateEventId> automatic_update_events, Meta meta)
    {
        this.automatic_update_events = automatic_update_events;
        this.meta = meta;
    }

    /**
     * Carries one event's id and, separately, an errors JsonObject for that event.
     */
    public static class AutomaticUpdateEventId
    {
        public String id;
        public JsonObject errors;

        public AutomaticUpdateEventId(String id, JsonObject errors)
        {
            this.id = id;
            this.errors = errors;
        }
    }
}
