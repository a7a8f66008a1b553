/*
 * Holds a fixed group name; it is Serializable so that a UserImpl holding it can be serialized.
 */
package it.zenviro.sam2.servlet.smeup.auth;

import java.io.Serializable;

public class GroupImpl implements Group, Serializable
{
	private final String name;

	public GroupImpl(String name)
	{
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}
}
