/*
 * Implements a JASPIC ServerAuthModule that performs form login through a FormAuth. initialize
 * must run first: it stores the options and callback handler and registers the authenticators
 * named in the "authenticator.classes" option, in listed order. validateRequest chooses its
 * outcome from three facts: whether the message policy marks the resource mandatory, whether the
 * session already holds a user, and whether the request is a login submission. Outcomes are:
 * passing through, registering principals, logging off, redirecting to the login page, redirecting
 * to the error page, or redirecting back to the original URL. secureResponse always returns
 * SEND_SUCCESS and cleanSubject does nothing.
 */
package it.zenviro.sam2.servlet.smeup;

import it.zenviro.sam2.servlet.form.FormAuth;
import it.zenviro.sam2.servlet.smeup.auth.Authenticator;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.AuthStatus;
import javax.security.auth.message.MessageInfo;
import javax.security.auth.message.MessagePolicy;
import javax.security.auth.message.module.ServerAuthModule;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Smeup login module permits to use different authentication implementations within the same website.
 * The authenticator implementations are listed, comma separated, in the "authenticator.classes" module option.
 */
public class SmeupLoginModule implements ServerAuthModule
{
	private static final Class<?>[] SUPPORTED_MESSAGE_TYPES = new Class[] { HttpServletRequest.class, HttpServletResponse.class };
	private static final Logger LOGGER = Logger.getLogger(SmeupLoginModule.class.getName());
	/**
	 * Key in the MessageInfo map whose value the container sets to say whether the resource
	 * requires authentication.
	 */
	private static final String MANDATORY = "javax.security.auth.message.MessagePolicy.isMandatory";
	private static final String REGISTER_SESSION = "javax.servlet.http.registerSession";
	
	/**
	 * Options passed to initialize, handed unchanged to every authenticator on each request.
	 */
	private Map<String, String> options ;
	private CallbackHandler callbackHandler;
	private FormAuth formAuth;
	
	@Override
	public void cleanSubject(MessageInfo messageInfo, Subject subject) {}

	@Override
	public AuthStatus secureResponse(MessageInfo messageInfo, Subject serviceSubject)
	{
		return AuthStatus.SEND_SUCCESS;
	}

	/**
     * Authenticate the HTTP request using the form-based authentication.
     * The application policy concerning mandatory authentication are considered.
     */
    public AuthStatus validateRequest(MessageInfo messageInfo, Subject clientSubject, Subject serviceSubject) throws AuthException
    {
        return this.formAuthentication(messageInfo, clientSubject);
    }

	/**
	 * Handles the HTTP request using the form-based authentication (satisfying the configured authenticators).
	 * 
	 * @return the AuthStatus.SUCCESS, the AuthStatus.SEND_SUCCESS, the AuthStatus.SEND_CONTINUE, or a AuthStatus.SEND_FAILURE.
	 */
	private AuthStatus formAuthentication(MessageInfo messageInfo, Subject clientSubject) throws AuthException
	{
		final HttpServletRequest request = (HttpServletRequest)messageInfo.getRequestMessage();
        final HttpServletResponse response = (HttpServletResponse)messageInfo.getResponseMessage();
        
        // Only the exact string "true" counts as mandatory; an absent key means optional.
        final boolean mandatory = Boolean.TRUE.toString().equals(messageInfo.getMap().get(MANDATORY));
        
        // On a mandatory resource a login submission drops any previously authenticated user
        // before the authenticators run; on an optional one the user is logged off below.
        if (mandatory && FormAuth.isAuthenticated(request) && formAuth.isRequestingAuthentication(options, request))
        	FormAuth.revokeAuthentication(request);
        
		// Optional resource, an existing user and a login submission: the session is dropped and
		// the client is sent to the context root without running the authenticators.
		if (!mandatory && FormAuth.isAuthenticated(request) && formAuth.isRequestingAuthentication(options, request))
		{
			try {
				// if authentication is not mandatory force logoff the user
				FormAuth.revokeAuthentication(request);
				response.sendRedirect(request.getContextPath());
				return AuthStatus.SEND_CONTINUE;
			}
			catch (final IOException e) {
				throw new AuthException(e.getMessage());
			}
		}
        
        // Optional resource and not a login submission: the request passes without a caller
        // principal being set, whether or not the session holds a user.
        if (!mandatory && !formAuth.isRequestingAuthentication(options, request))
        {
        	return AuthStatus.SUCCESS;
        }
		
        // From here the resource is mandatory, or it is an optional login submission with no user.
        // A mandatory login submission never reaches this branch, because its session was revoked
        // above.
        if (FormAuth.isAuthenticated(request))
        {
        	FormAuth.setAuthenticationData(callbackHandler, clientSubject, request);
    		return AuthStatus.SUCCESS;
        }

		
        else if (formAuth.isRequestingAuthentication(options, request))
        {
        	// On success the principals are registered, then the client is redirected to the saved
        	// URL; SEND_SUCCESS signals the response is already written.
        	if (formAuth.authenticate(options, request))
        	{
        		FormAuth.setAuthenticationData(callbackHandler, clientSubject, request);
        		
        		try {
					FormAuth.respondToOriginalRequest(request, response);
				}
        		catch (IOException e) {
					throw new AuthException(e.getMessage());
				}
        		return AuthStatus.SEND_SUCCESS;
        	}
        	else
        	{
        		try {
					// On failure the client is redirected to the form-error-page from web.xml.
					FormAuth.sendAuthenticationError(request, response);
				}
        		catch (IOException e) {
        			throw new AuthException(e.getMessage());
				}
        		return AuthStatus.SEND_FAILURE;
        	}
        }
		
        else
		{
			try {
				// Obtain the login form from the web.xml and redirect
				// the client to it
				FormAuth.saveOriginalRequest(request);
				FormAuth.requireAuthentication(request, response);
	    		return AuthStatus.SEND_SUCCESS;
			}
			catch (IOException e) {
				throw new AuthException(e.getMessage());
			}
		}
	}

	public Class<?>[] getSupportedMessageTypes() {
		return SUPPORTED_MESSAGE_TYPES;
	}

	@Override
	public void initialize(MessagePolicy requestPolicy, MessagePolicy responsePolicy, CallbackHandler handler, Map options) throws AuthException
	{
		this.options = options;
		this.callbackHandler = handler;

		// The regex also trims spaces around commas, e.g. "a.B , c.D" gives ["a.B", "c.D"]. A
		// missing option makes get return null, and split then throws NullPointerException.
		final String[] authClassNames = this.options.get("authenticator.classes").split("\\s*,\\s*");
		this.formAuth = new FormAuth();
		
		for (final String className : authClassNames)
		{
			Authenticator authenticator;
			try
			{
				// Classes are loaded through the thread context class loader and need an
				// accessible no-arg constructor. Any failure is logged and aborts initialize with
				// an AuthException naming the exception class.
				final Class<?> authClass = Thread.currentThread().getContextClassLoader().loadClass(className);
				authenticator = (Authenticator) authClass.newInstance();
			}
			catch (final InstantiationException e)
			{
				LOGGER.log(Level.SEVERE, e.getClass().getName() + ": " + e.getMessage());
				throw new AuthException(e.getClass().getName() + ": " + e.getMessage());
			}
			catch (final IllegalAccessException e)
			{
				LOGGER.log(Level.SEVERE, e.getClass().getName() + ": " + e.getMessage());
				throw new AuthException(e.getClass().getName() + ": " + e.getMessage());
			}
			catch (final ClassNotFoundException e)
			{
				LOGGER.log(Level.SEVERE, e.getClass().getName() + ": " + e.getMessage());
				throw new AuthException(e.getClass().getName() + ": " + e.getMessage());
			}
			// Adding in option order sets the order in which FormAuth consults the authenticators.
			formAuth.getAuthenticators().add(authenticator);
		}
	}
}
