/*
 * Response holding a list of Group objects plus meta.
 */
package com.lordabex.models;

import java.util.List;

public class ListGroupResponse extends BaseResponse
{
    public List<Group> groups;

    public ListGroupResponse(List<Group> groups, Meta meta)
    {
        this.groups = groups;
        this.meta = meta;
    }
}
