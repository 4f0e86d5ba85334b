package app.ads;

import com.google.android.gms.internal.ads.w_2;

import java.util.HashSet;
import java.util.Locale;

import m3.jn1;

public final class AdFormatSupplier implements jn1 {

	// 0 maps the ad format to its initiator constant, any other value yields the lowercased format as a set
	public final int kind;

	public final AdFormatInfo source;

	public AdFormatSupplier(AdFormatInfo source, int kind) {
		this.kind = kind;
		this.source = source;
	}

	@Override
	public Object a() {

		switch (kind) {

			case 0:
				switch (source.format) {
					case "BANNER":
						return w_2.BANNER;
					case "INTERSTITIAL":
						return w_2.INTERSTITIAL;
					case "NATIVE":
						return w_2.AD_LOADER;
					case "REWARDED":
						return w_2.REWARD_BASED_VIDEO_AD;
				}

				return w_2.AD_INITIATER_UNSPECIFIED;

			default:
				HashSet<String> formats = new HashSet<>();
				formats.add(source.format.toLowerCase(Locale.ROOT));
				return formats;
		}
	}
}
