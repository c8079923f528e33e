package com.zalderio.mahindra.xuv500;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.c.h;
import com.bumptech.glide.c.m;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequests extends RequestManager {
    public GlideRequests(Glide glide, h requestTracker,
                         m lifecycle) {
        super(glide, requestTracker, lifecycle);
    }

    @Override
    public RequestBuilder a(Class resourceType) {
        return asType(resourceType);
    }

    @Override
    protected void a(RequestOptions requestOptions) {
        // The superclass only ever receives a GlideOptions here. Any other RequestOptions is
        // applied onto a new GlideOptions first.
        if (requestOptions instanceof GlideOptions) {
            super.a((GlideOptions) requestOptions);
        } else {
            super.a(new GlideOptions().apply(requestOptions));
        }
    }

    public <ResourceType> GlideRequest<ResourceType> asType(
            Class<ResourceType> resourceType) {
        // The builder gets field a as its Glide argument and this manager as its owner.
        return new GlideRequest<>(a, this, resourceType);
    }

    @Override
    public RequestBuilder f() {
        return asBitmap();
    }

    public GlideRequest<Bitmap> asBitmap() {
        // The cast holds only while super.f() returns a GlideRequest.
        return (GlideRequest<Bitmap>) super.f();
    }
}
