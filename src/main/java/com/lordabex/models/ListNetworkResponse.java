/*
 * Response holding a list of Network objects plus the shared meta block.
 */
package com.lordabex.models;

import java.util.List;

public class ListNetworkResponse extends BaseResponse
{
    public List<Network> networks;

    public ListNetworkResponse(List<Network> networks, Meta meta)
    {
        this.networks = networks;
        this.meta = meta;
    }
}
