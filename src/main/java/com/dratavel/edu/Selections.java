/*
 * The tags field receives the reply's categories as a list of T2Category.
 */
package com.dratavel.edu;

import java.util.List;

/**
 * The selections reply: the site's categories with the user's choices.
 */
public class Selections {
	public List<T2Category> tags;
}
