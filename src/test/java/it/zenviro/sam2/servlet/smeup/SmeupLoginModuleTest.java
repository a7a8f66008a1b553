/*
 * Drives the login module over real HTTP against an embedded Tomcat. startTomcat starts the
 * example app once on a free port and registers the module with its authenticator list as the
 * JASPIC provider. Each test starts with an empty cookie store, sends GETs or form POSTs through
 * send, and checks status codes and Location headers: the login page for unauthenticated protected
 * requests, the saved URL or context root after an accepted login, and the error page after a
 * rejected one.
 */
package it.zenviro.sam2.servlet.smeup;

import static org.junit.Assert.assertEquals;

import it.zenviro.sam2.servlet.smeup.auth.Authenticator;
import it.zenviro.sam2.servlet.smeup.auth.GroupImpl;
import it.zenviro.sam2.servlet.smeup.auth.User;
import it.zenviro.sam2.servlet.smeup.auth.UserImpl;
import it.zenviro.sam2.servlet.smeup.auth.example.AuthenticatorExample;
import it.zenviro.sam2.servlet.smeup.example.ExampleServer;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.message.AuthException;
import javax.security.auth.message.config.AuthConfigFactory;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.authenticator.jaspic.SimpleAuthConfigProvider;
import org.apache.catalina.startup.Tomcat;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The login module in Tomcat with the example web app, registered as jaspic-providers.xml does it,
 * AuthenticatorExample asked before the deployer's PasswordAuthenticator.
 */
public class SmeupLoginModuleTest
{
	/**
	 * A deployer's authenticator: accepts the password "secret" and gives the group admin.
	 */
	public static class PasswordAuthenticator implements Authenticator
	{
		@Override
		public User authenticate(Map<?, ?> options, HttpServletRequest request) {
			// Only the password is checked; the user parameter, whatever it holds, becomes the
			// name.
			if (!"secret".equals(request.getParameter("password")))
				return null;
			User user = new UserImpl(request.getParameter("user"));
			user.getGroups().add(new GroupImpl("admin"));
			return user;
		}

		@Override
		public boolean isRequestingAuthentication(Map<?, ?> options, HttpServletRequest request) {
			// A password parameter, even an empty or wrong one, marks the request as a login
			// attempt.
			return null != request.getParameter("password");
		}
	}

	/**
	 * Scheme, host and actual port of the server, without the context path; set once by
	 * startTomcat and shared by every test.
	 */
	private static String root;

	@BeforeClass
	public static void startTomcat() throws Exception
	{
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("org.apache.catalina.authenticator.jaspic.ServerAuthModule.1", SmeupLoginModule.class.getName());
		properties.put("authenticator.classes", AuthenticatorExample.class.getName() + " , " + PasswordAuthenticator.class.getName());
		// Port 0 takes a free port, and target/tomcat-test keeps these files apart from those of
		// ExampleServer.main.
		Tomcat tomcat = ExampleServer.start(new File("target/tomcat-test"), 0);
		// The null application context applies the provider to every web app of this server;
		// "test" is only its description.
		AuthConfigFactory.getFactory().registerConfigProvider(new SimpleAuthConfigProvider(properties, null), "HttpServlet", null, "test");
		root = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	@Before
	public void newClient()
	{
		// HttpURLConnection uses the default cookie handler, so a new CookieManager keeps an
		// earlier test's session and login from carrying over.
		CookieHandler.setDefault(new CookieManager());
	}

	/**
	 * A GET, or a form POST when a body is given; redirects are not followed.
	 */
	private static HttpURLConnection send(String path, String form) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(root + ExampleServer.CONTEXT_PATH + path).openConnection();
		// Redirects must reach the assertions as 302 responses with their Location header.
		connection.setInstanceFollowRedirects(false);
		if (null != form) {
			connection.setDoOutput(true);
			// Writing a body makes HttpURLConnection send a POST.
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		return connection;
	}

	private static void assertRedirect(String location, HttpURLConnection connection) throws IOException
	{
		assertEquals(302, connection.getResponseCode());
		assertEquals(location, connection.getHeaderField("Location"));
	}

	@Test
	public void protectedPageWithoutLoginRedirectsToLoginPageAndBackAfterLogin() throws IOException
	{
		// The first GET has no login. The POST from the same cookie store then returns to that
		// path with its query string, which shows the module remembered it across the two
		// requests.
		assertRedirect("/example/login.html", send("/secure/?page=2", null));
		assertRedirect(root + "/example/secure/?page=2", send("/secure/", "user=ann&password=secret"));
	}

	@Test
	public void acceptedLoginRedirectsToContextRootAndGrantsTheGroupsAsRoles() throws IOException
	{
		// AuthenticatorExample recognizes the submission first but returns no user.
		assertRedirect("/example", send("/secure/", "user=ann&password=secret"));
		// A 200 on the protected page shows the login persisted through the session cookie and
		// that the admin group counts as a role there.
		assertEquals(200, send("/secure/", null).getResponseCode());
	}

	@Test
	public void rejectedLoginRedirectsToErrorPage() throws IOException
	{
		// PasswordAuthenticator recognizes the attempt but returns null for the wrong password, so
		// the error page follows.
		assertRedirect("/example/error.html", send("/secure/", "user=ann&password=wrong"));
	}

	@Test
	public void loginSubmissionDropsThePreviousUser() throws IOException
	{
		assertRedirect("/example", send("/secure/", "user=ann&password=secret"));
		// The failed second submission must also log out the user of the first: the final plain
		// GET is sent back to the login page instead of getting 200.
		assertRedirect("/example/error.html", send("/secure/", "user=ann&password=wrong"));
		assertRedirect("/example/login.html", send("/secure/", null));
	}

	@Test
	public void pageOutsideProtectedAreaNeedsNoLogin() throws IOException
	{
		// The context root lies outside the protected area, so no login or session is needed.
		assertEquals(200, send("/", null).getResponseCode());
	}

	@Test(expected = AuthException.class)
	public void initializeFailsOnAnAuthenticatorClassThatCannotBeLoaded() throws AuthException
	{
		// Null policies and handler are enough here: the options alone name a class that cannot be
		// loaded, and initialize reports it as AuthException.
		new SmeupLoginModule().initialize(null, null, null, Collections.singletonMap("authenticator.classes", "it.zenviro.sam2.Missing"));
	}
}
