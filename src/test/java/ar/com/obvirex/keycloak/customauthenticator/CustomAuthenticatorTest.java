/*
 * Runs the form-submit action of the authenticator built by CustomAuthenticatorFactory against
 * Mockito mocks of Keycloak's flow context, session, realm and user. setUp stubs an enabled user
 * alice whose password secret is valid and stubs no other session, so the plain case succeeds.
 * Each test then changes the form input, the brute-force state, the user's roles or one other
 * session's idle time, calls login and checks the outcome on the context or the form.
 */
package ar.com.obvirex.keycloak.customauthenticator;

import static org.mockito.Mockito.*;

import java.util.Collections;

import javax.ws.rs.core.MultivaluedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.credential.CredentialInput;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.*;

public class CustomAuthenticatorTest {

	/**
	 * Deep stubs let setUp and the tests stub chained calls such as
	 * ctx.getHttpRequest().getDecodedFormParameters() and
	 * ctx.getProtector().isTemporarilyDisabled(...) without mocking each link.
	 */
	private final AuthenticationFlowContext ctx = mock(AuthenticationFlowContext.class, RETURNS_DEEP_STUBS);
	private final KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
	private final RealmModel realm = mock(RealmModel.class);
	private final UserModel user = mock(UserModel.class);
	/**
	 * RETURNS_SELF makes chained builder calls on the form return this same mock, so setError and
	 * addError can be verified on it.
	 */
	private final LoginFormsProvider form = mock(LoginFormsProvider.class, RETURNS_SELF);
	/**
	 * The stub hands out this same map, so putSingle calls made in a test after setUp change what
	 * the action reads.
	 */
	private final MultivaluedHashMap<String, String> input = new MultivaluedHashMap<>();

	@Before
	public void setUp() {
		when(ctx.getHttpRequest().getDecodedFormParameters()).thenReturn(input);
		when(ctx.getSession()).thenReturn(session);
		when(ctx.getRealm()).thenReturn(realm);
		when(ctx.getUser()).thenReturn(user);
		when(ctx.form()).thenReturn(form);
		when(session.users().getUserByUsername("alice", realm)).thenReturn(user);
		// Only a challenge response equal to "secret" counts as valid, and any other password gets
		// Mockito's default false.
		when(session.userCredentialManager().isValid(eq(realm), eq(user), argThat((CredentialInput c) -> "secret".equals(c.getChallengeResponse())))).thenReturn(true);
		when(user.isEnabled()).thenReturn(true);
		when(realm.getAccessTokenLifespanForImplicitFlow()).thenReturn(600);
		input.putSingle("username", "alice");
		input.putSingle("password", "secret");
	}

	private void otherSessionIdleFor(int seconds) {
		UserSessionModel other = mock(UserSessionModel.class);
		// The last refresh is set to the current epoch second minus the idle time. With the
		// 600-second lifespan stubbed above, these tests treat 10 seconds as still active and 900
		// as idle.
		when(other.getLastSessionRefresh()).thenReturn((int) (System.currentTimeMillis() / 1000) - seconds);
		when(session.sessions().getUserSessions(realm, user)).thenReturn(Collections.singletonList(other));
	}

	private void login() {
		new CustomAuthenticatorFactory().create(session).action(ctx);
	}

	private void verifyFieldError(String error) {
		verify(form).addError(argThat(message -> message.getMessage().equals(error)));
		verify(ctx, never()).success();
	}

	@Test
	public void logsInWithoutOtherSession() {
		login();
		verify(ctx).success();
	}

	@Test
	public void refusesWhileAnotherSessionIsActive() {
		otherSessionIdleFor(10);
		login();
		verify(form).setError("alreadyLoggedIn");
		verify(ctx).failureChallenge(eq(AuthenticationFlowError.INVALID_CREDENTIALS), any());
		verify(ctx, times(2)).clearUser();
	}

	@Test
	public void removesIdleSessionAndLogsIn() {
		otherSessionIdleFor(900);
		login();
		verify(session.sessions()).removeUserSession(eq(realm), any());
		verify(ctx).success();
	}

	@Test
	public void adminLogsInBesideActiveSession() {
		RoleModel admin = mock(RoleModel.class);
		when(admin.getName()).thenReturn("admin");
		when(user.getRoleMappings()).thenReturn(Collections.singleton(admin));
		otherSessionIdleFor(10);
		login();
		verify(ctx).success();
	}

	@Test
	public void cancelCancelsLogin() {
		// Only the presence of the cancel key matters here, because the credentials are still
		// valid.
		input.putSingle("cancel", "");
		login();
		verify(ctx).cancelLogin();
	}

	@Test
	public void wrongPasswordIsInvalid() {
		input.putSingle("password", "wrong");
		login();
		verifyFieldError("invalidUserMessage");
		// A wrong password must stop the login before any lookup of the user's other sessions.
		verify(session.sessions(), never()).getUserSessions(any(), any(UserModel.class));
	}

	@Test
	public void bruteForceLockShowsTemporarilyDisabled() {
		when(realm.isBruteForceProtected()).thenReturn(true);
		when(ctx.getProtector().isTemporarilyDisabled(session, realm, user)).thenReturn(true);
		login();
		verifyFieldError("accountTemporarilyDisabledMessage");
	}
}
