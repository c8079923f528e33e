package com.zalderio.mahindra.xuv500.activities;

import b.m;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.w;

public class ApiClient {

    private static m retrofit = null;

    /**
     * Builds a new client on every call and overwrites the static field. The interceptor logs full
     * request and response bodies.
     */
    static m createClient() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.a(HttpLoggingInterceptor.Level.BODY);
        w client = new w.a_2()
                .a(interceptor)
                .a();
        retrofit =
                new m.a_2()
                        .a("https://www.googleapis.com/youtube/v3/")
                        .a(b.a.a.a_2.a())
                        .a(client)
                        .a();


        return retrofit;
    }
}
