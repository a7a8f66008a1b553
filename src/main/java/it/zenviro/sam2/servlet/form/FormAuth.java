/*
 * Keeps form-login state for a server auth module on the HTTP session and the servlet context. An
 * ordered list of authenticators is used to recognise login submissions and to verify them, and a
 * verified user is stored under a session attribute. Callers check isAuthenticated or
 * isRequestingAuthentication, then call authenticate, then setAuthenticationData, which reads that
 * attribute back and passes caller and group names to the container's callback handler. The
 * redirect helpers build login and error page URLs from web.xml, which is parsed once and cached
 * on the servlet context. They also remember the URL of the request that triggered the login so
 * the client can be sent back to it.
 */
package it.zenviro.sam2.servlet.form;

import it.zenviro.sam2.servlet.form.wdd.parser.WebDeploymentDescriptor;
import it.zenviro.sam2.servlet.form.wdd.parser.WebDeploymentDescriptorParser;
import it.zenviro.sam2.servlet.smeup.auth.Authenticator;
import it.zenviro.sam2.servlet.smeup.auth.Group;
import it.zenviro.sam2.servlet.smeup.auth.User;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.callback.CallerPrincipalCallback;
import javax.security.auth.message.callback.GroupPrincipalCallback;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FormAuth
{
	private static final Logger LOGGER = Logger.getLogger(FormAuth.class.getName());
	
	/**
	 * Session attribute key under which the authenticated User is stored; isAuthenticated checks
	 * only whether this attribute is present.
	 */
	public static final String AUTHENTICATED_USER_KEY = "it.zenviro.sam2.smeup.AUTHENTICATED_USER_KEY";
	/**
	 * Servlet context attribute key for the parsed web.xml, so every request of the application
	 * reuses one parsed descriptor.
	 */
	private static final String WEB_DEPLOYMENT_DESCRIPTOR_KEY = "it.smea2.sam.smeup.WEB_DEPLOYMENT_DESCRIPTOR_KEY";
	/**
	 * Session attribute key holding the full URL, query string included, that was recorded before
	 * the redirect to the login page.
	 */
	private static final String ORIGINAL_REQUEST = "it.zenviro.sam2.smeup.ORIGINAL_REQUEST";
	
	/**
	 * Insertion order is consultation order; entries are added by callers through
	 * getAuthenticators.
	 */
	private final List<Authenticator> authenticators;
	
	public FormAuth()
	{
		this.authenticators = new LinkedList<Authenticator>();
	}

	/**
	 * Returns the list of the configured authenticators.
	 * They are consulted in the given order.
	 */
	public List<Authenticator> getAuthenticators() {
		return this.authenticators;
	}

	public static boolean isAuthenticated(HttpServletRequest request)
	{
		// getSession(false) keeps this check from creating a session; a missing session or a
		// missing attribute both count as not authenticated.
		HttpSession session = request.getSession(false);
		return null != session && null != session.getAttribute(AUTHENTICATED_USER_KEY);
	}

	public static void revokeAuthentication(HttpServletRequest request)
	{
		// Invalidating the whole session discards the saved original request along with the user;
		// without a session nothing happens.
		HttpSession session = request.getSession(false);
		if (null != session)
			session.invalidate();
	}

	/**
	 * Authenticates the HttpServletRequest and stores the results on the HttpSession.
	 * 
	 * @param options	The options supplied to the module using the property auth-param.
	 * @param request	The request stream.
	 * @return true when one of the authenticators returned a user.
	 */
	public boolean authenticate(Map<String,String> options, HttpServletRequest request) throws AuthException
	{
		boolean valid = false;
		// Only authenticators that recognise the request are asked to authenticate. The first
		// non-null user wins and ends the loop, and a null result lets the next recognising
		// authenticator try. The result is false when none recognise the request or all of them
		// return null.
		for (Authenticator authenticator : this.getAuthenticators())
		{
			if (authenticator.isRequestingAuthentication(options, request))
			{
				User user = authenticator.authenticate(options, request);
				valid = (null != user);
				if (valid) {
					// getSession() creates a session if needed so the user can be stored.
					HttpSession session = request.getSession();
					session.setAttribute(AUTHENTICATED_USER_KEY, user);
					break;
				}
			}
		}
		return valid;
	}
	
	public static void setAuthenticationData(CallbackHandler callbackHandler, Subject clientSubject, HttpServletRequest request) throws AuthException
	{
		// Precondition: a session holding a user must exist, as after isAuthenticated or a
		// successful authenticate; otherwise the dereferences below throw NullPointerException.
		User user = (User)request.getSession(false).getAttribute(AUTHENTICATED_USER_KEY);
		
		Callback[] callbacks = new Callback[] {
				new CallerPrincipalCallback(clientSubject, user.getName()),
				new GroupPrincipalCallback(clientSubject, extractGroupNames(user))
		};
		
		try {
			// Both failure types are rethrown as AuthException, which keeps only the message.
			callbackHandler.handle(callbacks);
		}
		catch (final IOException e) {
			throw new AuthException(e.getMessage());
		}
		catch (final UnsupportedCallbackException e) {
			throw new AuthException(e.getMessage());
		}
	}

	/**
	 * Returns True when any of the authenticators recognizes the request as an authentication request.
	 */
	public boolean isRequestingAuthentication(Map<String, String> options, HttpServletRequest request)
	{
		boolean requestingAuthentication = false;
		// Stops at the first authenticator that recognises the request; an empty list gives false.
		for (Authenticator authenticator : this.getAuthenticators()) {
			requestingAuthentication = authenticator.isRequestingAuthentication(options, request);
			if (requestingAuthentication)
				break;
		}
		return requestingAuthentication;
	}

	private static WebDeploymentDescriptor getWebDeploymentDescriptor(HttpServletRequest request) throws IOException
	{
		// retrieve the web deployment descriptor from the context
		WebDeploymentDescriptor deploymentDescriptor = (WebDeploymentDescriptor)request.getServletContext().getAttribute(WEB_DEPLOYMENT_DESCRIPTOR_KEY);
		// On the first call the descriptor is parsed and cached; later calls return the cached
		// instance.
		if (null == deploymentDescriptor) {
			// the web deployment descriptor is not available, we have to create it
			deploymentDescriptor = createWebDeploymentDescriptor(request);
			request.getServletContext().setAttribute(WEB_DEPLOYMENT_DESCRIPTOR_KEY, deploymentDescriptor);
		}
		return deploymentDescriptor;
	}

	private static WebDeploymentDescriptor createWebDeploymentDescriptor(HttpServletRequest request) throws IOException
	{
		// try-with-resources closes the stream from the fixed path /WEB-INF/web.xml once parsing
		// ends.
		try (InputStream is = request.getServletContext().getResourceAsStream("/WEB-INF/web.xml")) {
			return WebDeploymentDescriptorParser.createWebDeploymentDescriptor(is);
		}
	}

	public static void sendAuthenticationError(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// The page path from web.xml is appended to the context path, e.g. "/app" + "/error.jsp"
		// gives "/app/error.jsp".
		String formErrorPage = request.getContextPath() + getWebDeploymentDescriptor(request).getFormErrorPage();
		LOGGER.log(Level.FINEST, "Redirecting client to {0}", formErrorPage);
		response.sendRedirect(formErrorPage);
	}

	public static void requireAuthentication(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String loginForm = request.getContextPath() + getWebDeploymentDescriptor(request).getFormLoginPage();
		LOGGER.log(Level.FINEST, "Redirecting client to {0}", loginForm);
		response.sendRedirect(loginForm);
	}

	public static void saveOriginalRequest(HttpServletRequest request) {

		// getSession() creates a session so the URL survives the redirect to the login page.
		HttpSession session = request.getSession();
		
		StringBuffer url = request.getRequestURL();
		String queryString = request.getQueryString();
		if (null != queryString)
			url.append("?").append(queryString);
		session.setAttribute(ORIGINAL_REQUEST, url.toString());
	}

	public static void respondToOriginalRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {

		HttpSession session = request.getSession();
		String originalRequest = (String)session.getAttribute(ORIGINAL_REQUEST);

		// With no saved URL, e.g. when the login form was posted without a prior redirect, the
		// client goes to the context root.
		if (null == originalRequest) {
			LOGGER.log(Level.FINEST, "Redirecting client to the context root");
			response.sendRedirect(request.getContextPath());
		}
		else {
			LOGGER.log(Level.FINEST, "Redirecting client to {0}", originalRequest);
			response.sendRedirect(originalRequest);
		}
	}
	
	private static String[] extractGroupNames(User user)
	{
		// The array is sized from the group collection, and names follow that collection's
		// iteration order.
		String[] groupNames = new String[user.getGroups().size()];
		int index = 0;
		for (Group group : user.getGroups()) {
			groupNames[index] = group.getName();
			index++;
		}
		return groupNames;
	}

}
