package com.mivorio.dev127586.app1073609;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(f_2 builder) {
		// ARGB_8888 takes four bytes per pixel, twice as much as RGB_565.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
