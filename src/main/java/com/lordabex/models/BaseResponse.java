/*
 * Base for every response type here; supplies the meta field that subclass constructors set.
 */
package com.lordabex.models;

public class BaseResponse
{
    public Meta meta;
}
