/*
 * Response holding a list of Beacon objects plus the shared meta block.
 */
package com.lordabex.models;

import java.util.List;

public class ListBeaconResponse extends BaseResponse
{
    public List<Beacon> beacons;

    public ListBeaconResponse(List<Beacon> beacons, Meta meta)
    {
        this.beacons = beacons;
        this.meta = meta;
    }
}
