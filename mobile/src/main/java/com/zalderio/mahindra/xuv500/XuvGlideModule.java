/*
 * Subclasses Glide's AppGlideModule with no overrides, leaving Glide's defaults in place.
 */
package com.zalderio.mahindra.xuv500;

public final class XuvGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
