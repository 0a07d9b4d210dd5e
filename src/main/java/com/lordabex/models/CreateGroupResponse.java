/*
 * Response for a single created Group; the plural field name holds one object.
 */
package com.lordabex.models;

public class CreateGroupResponse extends BaseResponse
{
    public Group groups;

    public CreateGroupResponse(Group groups, Meta meta)
    {
        this.groups = groups;
        this.meta = meta;
    }
}
