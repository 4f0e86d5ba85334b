/*
 * Wraps one of four source types and returns, from a(), a value chosen by the constructor that
 * built it: the lowercased ad format, the result of y0() on the x20 source's j field, null, or the
 * static i3.e_2.a.
 */
package app.ads;

import com.google.android.gms.internal.ads.z1_2;

import java.util.Locale;

import m3.jn1;
import m3.sk0;
import m3.x20;

import q2.z_2;

public final class ValueSupplier implements jn1 {

	// Selects the value produced by a(), set by the constructor used
	public final int kind;

	public final Object source;

	public ValueSupplier(AdFormatInfo source) {
		this.kind = 0;
		this.source = source;
	}

	public ValueSupplier(x20 source) {
		this.kind = 1;
		this.source = source;
	}

	public ValueSupplier(sk0 source) {
		this.kind = 2;
		this.source = source;
	}

	public ValueSupplier(z_2 source) {
		this.kind = 3;
		this.source = source;
	}

	@Override
	public Object a() {
		switch (kind) {

			case 0:
				// Locale.ROOT keeps the lowercasing independent of the device locale, so "BANNER"
				// always becomes "banner".
				final String format = ((AdFormatInfo) source).format.toLowerCase(Locale.ROOT);
				r.c_2.g(format);
				return format;

			case 1:
				final z1_2 adView = (z1_2) ((x20) source).j;
				// A null j gives null here instead of a NullPointerException.
				return adView != null ? adView.y0() : null;

			case 2:
				return null;

			default:
				return i3.e_2.a;
		}
	}
}
