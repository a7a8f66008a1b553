package it.zenviro.sam2.servlet.smeup.auth;

import java.util.Map;

import javax.security.auth.message.AuthException;
import javax.servlet.http.HttpServletRequest;

/**
 * A credential check that the login module asks in turn; implementations need a public no-argument
 * constructor.
 */
public interface Authenticator
{
	/**
	 * Returns the authenticated user, or null when the credentials are not accepted.
	 */
	User authenticate(Map<?, ?> options, HttpServletRequest request) throws AuthException;

	/**
	 * Returns true when the request carries what this authenticator needs to authenticate it.
	 */
	boolean isRequestingAuthentication(Map<?, ?> options, HttpServletRequest request);
}
