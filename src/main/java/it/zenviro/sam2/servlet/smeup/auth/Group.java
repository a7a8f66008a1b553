/*
 * A named group of a user, known only by its name.
 */
package it.zenviro.sam2.servlet.smeup.auth;

public interface Group
{
	String getName();
}
