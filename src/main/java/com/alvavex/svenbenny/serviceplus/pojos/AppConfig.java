/*
 * A Gson-mapped bean for the config response, in which each field binds to the snake_case JSON
 * name in its annotation. A field absent from the JSON keeps Java's default of false, zero or
 * null. There are only getters, so values come solely from deserialization.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import com.google.gson.annotations.SerializedName;

/**
 * The app config that the fulfillment server serves.
 */
public class AppConfig {
    @SerializedName("folder_section_enabled")
    private boolean folderSectionEnabled;
    @SerializedName("rss_feed_enabled")
    private boolean rssFeedEnabled;
    @SerializedName("rss_feed_url")
    private String rssFeedUrl;
    @SerializedName("logout_enabled")
    private boolean logoutEnabled;
    @SerializedName("logout_type")
    private String logoutType;
    // The launch at which the app asks for a review; 0 never asks.
    @SerializedName("rate_review_launch_count")
    private int rateReviewLaunchCount;

    public boolean isFolderSectionEnabled() { return folderSectionEnabled; }

    public boolean isRssFeedEnabled() { return rssFeedEnabled; }

    public String getRssFeedUrl() { return rssFeedUrl; }

    public boolean isLogoutEnabled() { return logoutEnabled; }

    public String getLogoutType() { return logoutType; }

    public int getRateReviewLaunchCount() { return rateReviewLaunchCount; }
}
