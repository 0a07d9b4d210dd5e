/*
 * Response for a single created Beacon; the plural field name holds one object, not a list.
 */
package com.lordabex.models;

public class CreateBeaconResponse extends BaseResponse
{
    public Beacon beacons;

    public CreateBeaconResponse(Beacon beacons, Meta meta)
    {
        this.beacons = beacons;
        this.meta = meta;
    }
}
