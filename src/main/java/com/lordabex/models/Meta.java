package com.lordabex.models;

/**
 * Meta block that comes with API responses.
 *
 *      last_updated_at holds the last update times of the related data sets.
 *      paging is present whenever large data sets are split up into pages.
 */

public class Meta
{
    /**
     * One long value per data set; when the no-argument LastUpdatedAt constructor is used, each
     * value is 0.
     */
    public LastUpdatedAt last_updated_at;
    public Paging paging;
    /**
     * Kept as a raw string; no parsing happens in this class.
     */
    public String trusted_cached_at;
    /**
     * A primitive boolean, so it reads false whenever it is not set.
     */
    public boolean update_available;

    /**
     * Stores all four parts as given; paging and last_updated_at can be null.
     */
    public Meta(LastUpdatedAt last_updated_at, Paging paging, String trusted_cached_at, boolean update_available)
    {
        this.last_updated_at    = last_updated_at;
        this.paging             = paging;
        this.trusted_cached_at  = trusted_cached_at;
        this.update_available   = update_available;
    }

    /**
     * Seven long update times, one for each of beacons, favorites, fences, groups, settings,
     * networks and roles, mirroring the list fields on Company plus settings.
     */
    public static class LastUpdatedAt
    {
        public long beacons;
        public long favorites;
        public long fences;
        public long groups;
        public long settings;
        public long networks;
        public long roles;

        public LastUpdatedAt(long beacons, long favorites, long fences, long groups, long settings, long networks, long roles)
        {
            this.beacons = beacons;
            this.favorites = favorites;
            this.fences = fences;
            this.groups = groups;
            this.settings = settings;
            this.networks = networks;
            this.roles = roles;
        }

        /**
         * Zero for every data set.
         */
        public LastUpdatedAt()
        {
            this.beacons = 0;
            this.favorites = 0;
            this.fences = 0;
            this.groups = 0;
            this.settings = 0;
            this.networks = 0;
            this.roles = 0;
        }
    }

    /**
     * Describes one page of a split result in two forms: int counters (page, page_size,
     * page_count, count) and string page references and hrefs.
     */
    public static class Paging
    {
        public int page;
        public int page_size;
        public int page_count;
        public int count;
        public String previous_page;
        public String next_page;
        public String first_href;
        public String last_href;
        public String previous_href;
        public String next_href;

        /**
         * Takes the ten values positionally in field order; several adjacent parameters share a
         * type, so a swapped argument still compiles.
         */
        public Paging(int page, int page_size, int page_count, int count, String previous_page, String next_page, String first_href, String last_href, String previous_href, String next_href)
        {
            this.page = page;
            this.page_size = page_size;
            this.page_count = page_count;
            this.count = count;
            this.previous_page = previous_page;
            this.next_page = next_page;
            this.first_href = first_href;
            this.last_href = last_href;
            this.previous_href = previous_href;
            this.next_href = next_href;
        }
    }
}
