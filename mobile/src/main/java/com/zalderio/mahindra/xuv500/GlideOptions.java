package com.zalderio.mahindra.xuv500;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.c;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * RequestOptions subclass whose named methods return GlideOptions, so chained calls keep this
 * type. Each named method calls a superclass method and casts the result. Each override of a
 * superclass method forwards to the matching named method.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
      public final GlideOptions copy() {
          // The cast holds only while the superclass call returns a GlideOptions. Every named
          // method below relies on the same rule.
          return (GlideOptions) super.a();
      }

      public final GlideOptions dontAnimate() {
          return (GlideOptions) super.d();
      }

      public final GlideOptions dontTransform() {
          return (GlideOptions) super.e();
      }

      public final GlideOptions optionalCenterCrop() {
          return (GlideOptions) super.f();
      }

      public final GlideOptions centerCrop() {
          return (GlideOptions) super.g();
      }

      public final GlideOptions optionalFitCenter() {
          return (GlideOptions) super.h();
      }

      /**
       * Named methods call super directly, never these overrides. If a named method called
       * this.a() instead, the pair would recurse until the stack overflows.
       */
      @Override
      public RequestOptions a() {
          return copy();
      }

      /**
       * Calls made through a RequestOptions reference reach the typed methods through these
       * overrides.
       */
      @Override
      public RequestOptions a(float sizeMultiplier) {
          return sizeMultiplier(sizeMultiplier);
      }

      @Override
      public RequestOptions a(int width, int height) {
          return override(width, height);
      }

      @Override
      public RequestOptions a(Priority priority) {
          return priority(priority);
      }

      @Override
      public RequestOptions a(Option option, Object value) {
          return set(option, value);
      }

      @Override
      public RequestOptions a(Transformation transformation) {
          return transform(transformation);
      }

      @Override
      public RequestOptions a(DownsampleStrategy downsampleStrategy) {
          return downsample(downsampleStrategy);
      }

      @Override
      public RequestOptions a(RequestOptions other) {
          return apply(other);
      }

      @Override
      public RequestOptions a(Class resourceClass, Transformation transformation) {
          return transform(resourceClass, transformation);
      }

      @Override
      public RequestOptions a(boolean skipMemoryCache) {
          return skipMemoryCache(skipMemoryCache);
      }

      @Override
      public RequestOptions b(c signature) {
          return signature(signature);
      }

      @Override
      public RequestOptions b(DiskCacheStrategy strategy) {
          return diskCacheStrategy(strategy);
      }

      @Override
      public RequestOptions b(Transformation transformation) {
          return optionalTransform(transformation);
      }

      @Override
      public RequestOptions b(Class type) {
          return decode(type);
      }

      public final GlideOptions sizeMultiplier(float sizeMultiplier) {
          return (GlideOptions) super.a(sizeMultiplier);
      }

      public final GlideOptions override(int width, int height) {
          return (GlideOptions) super.a(width, height);
      }

      public final GlideOptions priority(Priority priority) {
          return (GlideOptions) super.a(priority);
      }

      /**
       * The generic parameter ties the value's type to the option's type, which the raw override
       * above does not check.
       */
      public final <T> GlideOptions set(Option<T> option, T value) {
          return (GlideOptions) super.a(option, value);
      }

      public final GlideOptions downsample(DownsampleStrategy downsampleStrategy) {
          return (GlideOptions) super.a(downsampleStrategy);
      }

      public final GlideOptions apply(RequestOptions other) {
          return (GlideOptions) super.a(other);
      }

      public final <Y> GlideOptions transform(Class<Y> resourceClass, Transformation<Y> transformation) {
          return (GlideOptions) super.a(resourceClass, transformation);
      }

      public final GlideOptions skipMemoryCache(boolean skipMemoryCache) {
          return (GlideOptions) super.a(skipMemoryCache);
      }

      public final GlideOptions signature(c signature) {
          return (GlideOptions) super.b(signature);
      }

      public final GlideOptions diskCacheStrategy(DiskCacheStrategy strategy) {
          return (GlideOptions) super.b(strategy);
      }

      /**
       * Only Bitmap transformations are accepted here; the two-argument transform accepts any
       * resource class.
       */
      public final GlideOptions transform(Transformation<Bitmap> transformation) {
          return (GlideOptions) super.a(transformation);
      }

      public final GlideOptions decode(Class<?> type) {
          return (GlideOptions) super.b(type);
      }

      @Override
      public Object clone() {
          return copy();
      }

      @Override
      public RequestOptions d() {
          return dontAnimate();
      }

      public final GlideOptions optionalTransform(Transformation<Bitmap> transformation) {
          return (GlideOptions) super.b(transformation);
      }

      @Override
      public RequestOptions e() {
          return dontTransform();
      }

      @Override
      public RequestOptions f() {
          return optionalCenterCrop();
      }

      @Override
      public RequestOptions g() {
          return centerCrop();
      }

      @Override
      public RequestOptions h() {
          return optionalFitCenter();
      }
}
