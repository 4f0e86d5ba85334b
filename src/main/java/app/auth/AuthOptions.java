/*
 * Marker interface that adds no members to api.ApiSpec.ClientHandle.
 */
package app.auth;

public interface AuthOptions extends api.ApiSpec.ClientHandle {
}
