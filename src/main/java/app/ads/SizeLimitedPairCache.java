/*
 * A LinkedHashMap in insertion order that drops its eldest entry after any put leaves more entries
 * than the owner's current maxSize.
 */
package app.ads;

import android.util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SizeLimitedPairCache extends LinkedHashMap<String, Pair<Long, String>> {

	public final CacheSettings owner;

	public SizeLimitedPairCache(CacheSettings owner) {
		this.owner = owner;
	}

	@Override
	public boolean removeEldestEntry(Map.Entry<String, Pair<Long, String>> eldest) {
		return size() > owner.maxSize;
	}
}
