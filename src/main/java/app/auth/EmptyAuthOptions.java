/*
 * A stateless option set shared through INSTANCE. hashCode hashes a fixed nine-element array, so
 * every instance returns the same value. equals accepts the same object at once and rejects
 * anything that is not an EmptyAuthOptions; otherwise it combines SizeComparator.equal calls on
 * null constants that never read either instance.
 */
package app.auth;

import androidx.annotation.RecentlyNonNull;

import util.SizeComparator;

import java.util.Arrays;

public final class EmptyAuthOptions implements api.ApiSpec.OptionSet {

    @RecentlyNonNull
    public static final EmptyAuthOptions INSTANCE = new EmptyAuthOptions();

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{false, false, null, false, false, null, null, null, null});
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EmptyAuthOptions)) {
            return false;
        }
        EmptyAuthOptions auth = (EmptyAuthOptions) o;

        return SizeComparator.equal(null, null) && SizeComparator.equal(null, null)
                && SizeComparator.equal(null, null)  && SizeComparator.equal(null, null)
                && SizeComparator.equal(null, null);
    }
}
