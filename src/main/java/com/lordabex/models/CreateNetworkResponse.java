/*
 * Response for a single created Network; the plural field name holds one object.
 */
package com.lordabex.models;

public class CreateNetworkResponse extends BaseResponse
{
    public Network networks;

    public CreateNetworkResponse(Network networks, Meta meta)
    {
        this.networks = networks;
        this.meta = meta;
    }
}
