/*
 * Response with a Badges object holding only a url string, plus meta.
 */
package com.lordabex.models;

public class BadgeResponse extends BaseResponse
{
    public Badges badges;

    public BadgeResponse(Badges badges, Meta meta)
    {
        this.badges = badges;
        this.meta = meta;
    }

    public static class Badges
    {
        public String url;

        public Badges(String url)
        {
            this.url = url;
        }
    }
}
