package com.zalderio.mahindra.xuv500.activities;

import b.b.f;
import b.b.t;

import com.zalderio.mahindra.xuv500.youtube.SearchResponse;

public interface YoutubeApi {
    /**
     * Fixed query asks for up to 10 results ordered by date. Only the page token varies per call.
     */
    @f(a = "search?part=snippet&channelId=YOUR_CHANNEL_ID&key=YOUR_API_KEY&maxResults=10&order=date")
    b.b_2<SearchResponse> searchVideos(@t(a = "pageToken") String pageToken);
}
