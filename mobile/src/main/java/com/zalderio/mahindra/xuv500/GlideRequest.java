package com.zalderio.mahindra.xuv500;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * RequestBuilder whose named methods return GlideRequest for chaining. Overrides route superclass
 * entry points to those methods.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    GlideRequest(Glide glide, RequestManager requestManager,
                 Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    @Override
    public RequestBuilder a(RequestListener requestListener) {
        return addListener(requestListener);
    }

    @Override
    public RequestBuilder a(RequestOptions drawableOptions) {
        return apply(drawableOptions);
    }

    @Override
    public RequestBuilder a(Integer o) {
        return load(o);
    }

    @Override
    public RequestBuilder a(Object o) {
        return load(o);
    }

    public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        // When a() yields a GlideOptions it is used directly. Otherwise field b is applied onto a
        // new GlideOptions first. Either way the result replaces b, and this builder is returned
        // for chaining.
        b = (a() instanceof GlideOptions ? (GlideOptions) a() : new GlideOptions().apply(b)).diskCacheStrategy(strategy);
        return this;
    }

    @Override
    public RequestBuilder b() {
        return copy();
    }

    public GlideRequest<TranscodeType> addListener(RequestListener<TranscodeType> requestListener) {
        // The cast holds only while the superclass returns a GlideRequest. The same applies to the
        // methods below.
        return (GlideRequest<TranscodeType>) super.a(requestListener);
    }

    public GlideRequest<TranscodeType> apply(RequestOptions drawableOptions) {
        return (GlideRequest<TranscodeType>) super.a(drawableOptions);
    }

    public GlideRequest<TranscodeType> load(Integer o) {
        return (GlideRequest<TranscodeType>) super.a(o);
    }

    public GlideRequest<TranscodeType> load(Object o) {
        return (GlideRequest<TranscodeType>) super.a(o);
    }

    public GlideRequest<TranscodeType> copy() {
        return (GlideRequest<TranscodeType>) super.b();
    }

    @Override
    public Object clone() {
        // Cloning is the same as copy().
        return copy();
    }
}
