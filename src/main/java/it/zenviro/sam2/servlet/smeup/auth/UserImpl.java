/*
 * A user with a fixed name and a group list that starts empty; callers add groups to the list
 * getGroups returns, as PasswordAuthenticator in the login module test does.
 */
package it.zenviro.sam2.servlet.smeup.auth;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Serializable, as it is kept in the HTTP session.
 */
public class UserImpl implements User, Serializable
{
	private final String name;
	private final List<Group> groups;

	public UserImpl(String name)
	{
		this.name = name;
		this.groups = new LinkedList<Group>();
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public List<Group> getGroups() {
		return this.groups;
	}
}
