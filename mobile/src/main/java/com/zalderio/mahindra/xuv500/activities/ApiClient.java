/*
 * Builds a Retrofit instance for JSON calls to the YouTube API, backed by an OkHttp client that
 * logs each request and response.
 */
package com.zalderio.mahindra.xuv500.activities;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.OkHttpClient;

public class ApiClient {

    private static Retrofit retrofit = null;

    /**
     * Each call builds a fresh client and overwrites the static field. The xuv500.youtube.url
     * system property can override the base URL, which must end in "/" for Retrofit to accept it
     * and resolve paths such as "search".
     */
    static Retrofit createClient() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();
        retrofit =
                new Retrofit.Builder()
                        .baseUrl(System.getProperty("xuv500.youtube.url", "https://www.googleapis.com/youtube/v3/"))
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(client)
                        .build();


        return retrofit;
    }
}
