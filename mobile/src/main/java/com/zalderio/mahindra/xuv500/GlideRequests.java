/*
 * Glide request manager whose builders are GlideRequest objects and whose stored options are
 * always a GlideOptions. Both as and asBitmap return the app's builder type, and setRequestOptions
 * wraps any plain RequestOptions before storing it.
 */
package com.zalderio.mahindra.xuv500;

import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequests extends RequestManager {
    public GlideRequests(Glide glide, Lifecycle requestTracker,
                         RequestManagerTreeNode lifecycle) {
        super(glide, requestTracker, lifecycle);
    }

    /**
     * Routes every as call to asType, so each builder created here is a GlideRequest.
     */
    @Override
    public RequestBuilder as(Class resourceType) {
        return asType(resourceType);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // A plain RequestOptions is applied onto a new GlideOptions so that later typed calls can
        // cast the stored options.
        if (requestOptions instanceof GlideOptions) {
            super.setRequestOptions((GlideOptions) requestOptions);
        } else {
            super.setRequestOptions(new GlideOptions().apply(requestOptions));
        }
    }

    public <ResourceType> GlideRequest<ResourceType> asType(
            Class<ResourceType> resourceType) {
        // The builder gets field glide as its Glide argument and this manager as its owner.
        return new GlideRequest<>(glide, this, resourceType);
    }

    public GlideRequest<Bitmap> asBitmap() {
        // The cast holds only while super.asBitmap() returns a GlideRequest.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }
}
