/*
 * Makes Keycloak's stock username-and-password form factory available under the id
 * custom-authenticator, with its own display name, while keeping the rest of
 * UsernamePasswordFormFactory's setup.
 */
package ar.com.obvirex.keycloak.customauthenticator;

import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.authenticators.browser.UsernamePasswordFormFactory;
import org.keycloak.models.KeycloakSession;

public class CustomAuthenticatorFactory extends UsernamePasswordFormFactory {

	@Override
	public String getId() {
		return "custom-authenticator";
	}

	@Override
	public String getDisplayType() {
		return "Single Session Username Password Form";
	}

	@Override
	public Authenticator create(KeycloakSession session) {
		// Each call builds a new CustomAuthenticator, and the session argument is not used.
		return new CustomAuthenticator();
	}
}
