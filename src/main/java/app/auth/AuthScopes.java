/*
 * Holds one shared AuthClientBuilder; loading the class also constructs profile and email Scope
 * objects, which are then discarded.
 */
package app.auth;

import com.google.android.gms.common.api.Scope;

public final class AuthScopes {

    public static final api.ApiSpec.ClientBuilder<authclient.AuthClient, EmptyAuthOptions> CLIENT_BUILDER = new AuthClientBuilder();

    static {
        new Scope(1, "profile");
        new Scope(1, "email");
    }

}
