/*
 * Response for a single created Device; the plural field name holds one object.
 */
package com.lordabex.models;

public class CreateDeviceResponse extends BaseResponse
{
    public Device devices;

    public CreateDeviceResponse(Device devices, Meta meta)
    {
        this.devices = devices;
        this.meta = meta;
    }
}
