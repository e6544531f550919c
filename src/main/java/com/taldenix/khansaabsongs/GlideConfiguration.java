package com.taldenix.khansaabsongs;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void a(GlideBuilder builder) {
		// Decode images as 32-bit ARGB so they keep alpha and full colour depth.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
