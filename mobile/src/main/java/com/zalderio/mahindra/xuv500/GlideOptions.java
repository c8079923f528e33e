/*
 * Holds the Glide load settings for this app's image requests and keeps every chained setter typed
 * as GlideOptions. Each setter delegates to RequestOptions and casts what comes back, so the cast
 * holds only while the superclass returns this object or one of the same runtime class.
 * GlideRequests.setRequestOptions and GlideRequest.diskCacheStrategy turn a plain RequestOptions
 * into a GlideOptions by applying it onto a new instance.
 */
package com.zalderio.mahindra.xuv500;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * RequestOptions subclass whose named methods return GlideOptions, so chained calls keep this
 * type. Each named method calls a superclass method and casts the result. The one override,
 * clone, forwards to copy.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
      /**
       * The cast relies on the superclass clone producing an object of the runtime class, which
       * Object.clone does.
       */
      public final GlideOptions copy() {
          return (GlideOptions) super.clone();
      }

      public final GlideOptions dontAnimate() {
          return (GlideOptions) super.dontAnimate();
      }

      public final GlideOptions dontTransform() {
          return (GlideOptions) super.dontTransform();
      }

      public final GlideOptions optionalCenterCrop() {
          return (GlideOptions) super.optionalCenterCrop();
      }

      public final GlideOptions centerCrop() {
          return (GlideOptions) super.centerCrop();
      }

      public final GlideOptions optionalFitCenter() {
          return (GlideOptions) super.optionalFitCenter();
      }

      /**
       * Named methods call super directly, never these overrides. If a named method called
       * this.clone() instead, the pair would recurse until the stack overflows.
       */
      @Override
      public RequestOptions clone() {
          return copy();
      }

      /**
       * Glide scales the target size by this factor; for example 0.5 on a 400 by 300 target loads
       * about 200 by 150.
       */
      public final GlideOptions sizeMultiplier(float sizeMultiplier) {
          return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
      }

      /**
       * Width and height are in pixels and replace the size Glide would otherwise take from the
       * target view.
       */
      public final GlideOptions override(int width, int height) {
          return (GlideOptions) super.override(width, height);
      }

      public final GlideOptions priority(Priority priority) {
          return (GlideOptions) super.priority(priority);
      }

      /**
       * The generic parameter ties the value's type to the option's type.
       */
      public final <T> GlideOptions set(Option<T> option, T value) {
          return (GlideOptions) super.set(option, value);
      }

      public final GlideOptions downsample(DownsampleStrategy downsampleStrategy) {
          return (GlideOptions) super.downsample(downsampleStrategy);
      }

      /**
       * Settings present in other are merged onto these options, and the result is cast back to
       * GlideOptions for chaining.
       */
      public final GlideOptions apply(RequestOptions other) {
          return (GlideOptions) super.apply(other);
      }

      public final <Y> GlideOptions transform(Class<Y> resourceClass, Transformation<Y> transformation) {
          return (GlideOptions) super.transform(resourceClass, transformation);
      }

      /**
       * true makes Glide bypass its memory cache for this load, while the disk cache still follows
       * diskCacheStrategy.
       */
      public final GlideOptions skipMemoryCache(boolean skipMemoryCache) {
          return (GlideOptions) super.skipMemoryCache(skipMemoryCache);
      }

      /**
       * The signature key becomes part of the cache key, so changing it makes Glide treat the same
       * source as a new entry.
       */
      public final GlideOptions signature(Key signature) {
          return (GlideOptions) super.signature(signature);
      }

      public final GlideOptions diskCacheStrategy(DiskCacheStrategy strategy) {
          return (GlideOptions) super.diskCacheStrategy(strategy);
      }

      public final GlideOptions transform(Transformation<Bitmap> transformation) {
          return (GlideOptions) super.transform(transformation);
      }

      public final GlideOptions decode(Class<?> type) {
          return (GlideOptions) super.decode(type);
      }

      public final GlideOptions optionalTransform(Transformation<Bitmap> transformation) {
          return (GlideOptions) super.optionalTransform(transformation);
      }

}
