/*
 * Username and password login step that rejects a non-admin user who still has an active session
 * in the realm. After the form validates, action asks checkForMultipleSessions, which purges
 * expired sessions, drops idle ones and counts what remains. Any remaining session fails the
 * attempt with the "alreadyLoggedIn" message; otherwise the flow succeeds.
 */
package ar.com.obvirex.keycloak.customauthenticator;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.authenticators.browser.UsernamePasswordForm;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserSessionModel;
import org.keycloak.services.managers.RealmManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomAuthenticator extends UsernamePasswordForm {

	public Logger logger = LoggerFactory.getLogger(this.getClass());
	private ObjectMapper om = new ObjectMapper();

	protected String tempDisabledError() {

		return "accountTemporarilyDisabledMessage";
	}

	/**
	 * A cancel field ends the login. A form that fails validation falls through with no call here,
	 * leaving the inherited validation to answer.
	 */
	@Override
	public void action(AuthenticationFlowContext ctx) {
		System.out.println("******** Login in ***************");
		MultivaluedMap<String, String> inputData = ctx.getHttpRequest().getDecodedFormParameters();

		if (inputData.containsKey("cancel")) {

			ctx.cancelLogin();
		} else if (validateForm(ctx, inputData)) {

			if (this.checkForMultipleSessions(ctx)) {
				Response challengeResp = this.challenge(ctx, "alreadyLoggedIn");
				ctx.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, challengeResp);
				// Detaches the rejected user from the flow context so the next attempt has to
				// identify a user again.
				ctx.clearUser();
			} else {
				ctx.success();
			}

		}
	}

	/**
	 * Returns true only when a non-admin user keeps at least one session after pruning. Errors
	 * give false, which lets the login through.
	 */
	private Boolean checkForMultipleSessions(AuthenticationFlowContext ctx) {

		Boolean rta = false;

		try {

			System.out.println("************* Check for Multisessions *******************");

			final RealmModel realm = ctx.getRealm();
			final UserModel userModel = ctx.getUser();

			Set<RoleModel> userRols = userModel.getRoleMappings();

			// ADMINS NO CHECK
			if (userRols.stream().filter(p -> p.getName().equals("admin")).collect(Collectors.toList()).size() > 0) {
				return false;
			}

			// Purge the realm's expired sessions before counting.
			RealmManager realmManager = new RealmManager(ctx.getSession());
			RealmModel realmToInvalidate = realmManager.getRealmByName(realm.getName());
			if (realmToInvalidate != null) {
				ctx.getSession().sessions().removeExpired(realmToInvalidate);
			}

			List<UserSessionModel> userSessions = ctx.getSession().sessions().getUserSessions(realm, userModel);
			// A one-element array so the lambda below can decrement the count, since captured
			// locals must be effectively final.
			final Integer[] active = { userSessions.size() };

			// Count the active sessions, removing the ones idle for longer than the implicit flow token lifespan.
			ctx.getSession().sessions().getUserSessions(realm, userModel).stream().forEach(sess -> {

				// Seconds since the session's last refresh. For example, with a lifespan of 900
				// and a refresh 1000 seconds ago, 1000 > 900 removes the session.
				long ultActivity = Instant.now().toEpochMilli() / 1000L - sess.getLastSessionRefresh();

				if (ultActivity > realm.getAccessTokenLifespanForImplicitFlow()) {
					ctx.getSession().sessions().removeUserSession(realm, sess);
					active[0]--;
				}
			});
			if (active[0] > 0) {
				rta = true;
			}
		} catch (Exception ex) {
			// The exception is only logged, and rta stays false.
			logger.info(ex.getMessage());
		}

		return rta;
	}
}
