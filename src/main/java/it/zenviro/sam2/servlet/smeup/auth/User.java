package it.zenviro.sam2.servlet.smeup.auth;

import java.util.List;

public interface User
{
	String getName();

	/**
	 * The groups of the user, handed to the container as its roles.
	 */
	List<Group> getGroups();
}
