/*
 * Response holding a list of Safety objects plus the shared meta block.
 */
package com.lordabex.models;

import java.util.List;

public class ListSafetyResponse extends BaseResponse
{
    public List<Safety> safeties;

    public ListSafetyResponse(List<Safety> safeties, Meta meta)
    {
        this.safeties = safeties;
        this.meta = meta;
    }
}
