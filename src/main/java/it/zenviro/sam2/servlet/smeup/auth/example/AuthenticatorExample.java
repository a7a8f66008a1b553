/*
 * Sample Authenticator that treats requests carrying both user and password parameters as login
 * attempts, while authenticate never yields a user; the helper shows how one would be built.
 */
package it.zenviro.sam2.servlet.smeup.auth.example;

import it.zenviro.sam2.servlet.smeup.auth.Authenticator;
import it.zenviro.sam2.servlet.smeup.auth.GroupImpl;
import it.zenviro.sam2.servlet.smeup.auth.User;
import it.zenviro.sam2.servlet.smeup.auth.UserImpl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class AuthenticatorExample implements Authenticator {

	/**
	 * Builds a user with the given name and adds a group named admin to its groups.
	 */
	private static User createUser(String userName) {
		User user = new UserImpl(userName);
		user.getGroups().add(new GroupImpl("admin"));
		return user;
	}

	@Override
	public User authenticate(Map<?, ?> options, HttpServletRequest request) {
		// Example only: no credential check is done, so no user is ever authenticated
		boolean authenticated = false;
		return authenticated ? createUser(request.getParameter("user")) : null;
	}

	@Override
	public boolean isRequestingAuthentication(Map<?, ?> options, HttpServletRequest request) {
		// Empty values still count as present, since only a missing parameter gives null.
		return null != request.getParameter("user") && null != request.getParameter("password");
	}

}
