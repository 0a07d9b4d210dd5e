/*
 * Data holder for one automatic update event. Equality and hashing look only at triggered_at.
 */
package com.lordabex.models;

import java.math.BigDecimal;
import java.util.Objects;

public class AutomaticUpdateEvent
{
    public String device_id;
    public String event_type;
    public String trigger_id;
    public String trigger_type;
    public BigDecimal triggered_at;
    public BigDecimal abandoned_at;


    public AutomaticUpdateEvent(String device_id, String event_type, String trigger_id, String trigger_type, BigDecimal triggered_at, BigDecimal abandoned_at)
    {
        this.device_id     = device_id;
        this.event_type    = event_type;
        this.trigger_id    = trigger_id;
        this.trigger_type  = trigger_type;
        this.triggered_at  = triggered_at;
        this.abandoned_at = abandoned_at;
    }

    public AutomaticUpdateEvent()
    {
        this.device_id     = null;
        this.event_type    = null;
        this.trigger_id    = null;
        this.trigger_type  = null;
        this.triggered_at  = null;
        this.abandoned_at = null;
    }

    /**
     * Two events with the same triggered_at are equal even if device, trigger or type differ, so
     * they collapse to one entry in a HashSet or map key; two events with a null triggered_at are
     * also equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;

        if (!(o instanceof AutomaticUpdateEvent))
            return false;

        AutomaticUpdateEvent e =  (AutomaticUpdateEvent) o;
        return Objects.equals(this.triggered_at, e.triggered_at);
    }

    @Override
    public int hashCode()
    {
        // Derived from triggered_at alone, which keeps it consistent with equals.
        return Objects.hashCode(triggered_at);
    }
}
