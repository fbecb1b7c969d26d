/*
 * One row of the profile screen, built from a category or from one of its groups. The constructor
 * fixes the name, codes, filter, confirm code and lock state. Chosen state, groups, category name
 * and reference are set later. Besides the lock, only catId and catName can be read back.
 */
package com.dratavel.edu;

/**
 * A category, or one of its groups, as shown on the profile screen.
 */
public class Tag {
	private String name;
	private int catCode;
	private boolean isCategory;
	private boolean locked;
	private String filter;
	private String confirmCode;
	private int catId;
	private int reference;
	private boolean chosen;
	private String groups;
	private String catName;

	public Tag(String name, int catCode, boolean isCategory, boolean locked, String filter,
			   String confirmCode, int catId, int reference) {
		this.name = name;
		this.catCode = catCode;
		this.isCategory = isCategory;
		// Set only here; isLockedForProfileScreen reports it unchanged.
		this.locked = locked;
		this.filter = filter;
		this.confirmCode = confirmCode;
		this.catId = catId;
		this.reference = reference;
	}

	public void setChosen(boolean chosen) {
		this.chosen = chosen;
	}

	public void setGroups(String groups) {
		this.groups = groups;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	public String getCatName() {
		return catName;
	}

	public int getCatId() {
		return catId;
	}

	public void setReference(int reference) {
		this.reference = reference;
	}

	// A locked tag belongs to the locked profile and is not offered on the profile screen
	public boolean isLockedForProfileScreen() {
		return locked;
	}
}
