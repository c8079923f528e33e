package com.zalderio.mahindra.xuv500;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * RequestBuilder whose named methods return GlideRequest for chaining. Its two overrides,
 * listener and clone, forward to addListener and copy.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    GlideRequest(Glide glide, RequestManager requestManager,
                 Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    @Override
    public RequestBuilder listener(RequestListener requestListener) {
        return addListener(requestListener);
    }

    public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        // When getMutableOptions() yields a GlideOptions it is used directly. Otherwise requestOptions
        // is applied onto a new GlideOptions first. Either way the result replaces requestOptions,
        // and this builder is returned for chaining.
        requestOptions = (getMutableOptions() instanceof GlideOptions ? (GlideOptions) getMutableOptions() : new GlideOptions().apply(requestOptions)).diskCacheStrategy(strategy);
        return this;
    }

    @Override
    public RequestBuilder clone() {
        return copy();
    }

    public GlideRequest<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        // The cast holds only while the superclass returns a GlideRequest. The same applies to the
        // methods below.
        return (GlideRequest<TranscodeType>) super.listener(requestListener);
    }

    public GlideRequest<TranscodeType> apply(RequestOptions drawableOptions) {
        return (GlideRequest<TranscodeType>) super.apply(drawableOptions);
    }

    public GlideRequest<TranscodeType> load(Integer o) {
        return (GlideRequest<TranscodeType>) super.load(o);
    }

    public GlideRequest<TranscodeType> load(Object o) {
        return (GlideRequest<TranscodeType>) super.load(o);
    }

    public GlideRequest<TranscodeType> copy() {
        return (GlideRequest<TranscodeType>) super.clone();
    }

}
