/*
 * Declares one Retrofit search call whose fixed query is in the path, resolved against ApiClient's
 * base URL. A null page token leaves that parameter out, which fetches the first page.
 */
package com.zalderio.mahindra.xuv500.activities;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import com.zalderio.mahindra.xuv500.youtube.SearchResponse;

public interface YoutubeApi {
    @GET("search?part=snippet&channelId=YOUR_CHANNEL_ID&key=YOUR_API_KEY&maxResults=10&order=date")
    Call<SearchResponse> searchVideos(@Query("pageToken") String pageToken);
}
