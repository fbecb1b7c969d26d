/*
 * Holds one tag category as the selections reply gives it; only the two comma-separated group
 * lists can be changed afterwards. Code, filter, confirm code, id and choice are read-only.
 * hasGroups and toString serve code that builds tags and log lines from a category.
 */
package com.dratavel.edu;

/**
 * A category of tags; categoryGroups and selectedGroups are comma-separated lists, and selected
 * is 1 when the user chose the category.
 */
public class T2Category {
	private String categoryName;
	private int categoryCode;
	private String categoryFilter;
	private String categoryConfirmCode;
	private int categoryId;
	private String categoryGroups;
	private int selected;
	private String selectedGroups;

	public String getCategoryName() {
		return categoryName;
	}

	public int getCategoryCode() {
		return categoryCode;
	}

	public String getCategoryFilter() {
		return categoryFilter;
	}

	public String getCategoryConfirmCode() {
		return categoryConfirmCode;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getCategoryGroups() {
		return categoryGroups;
	}

	public void setCategoryGroups(String categoryGroups) {
		this.categoryGroups = categoryGroups;
	}

	public int getSelected() {
		return selected;
	}

	public String getSelectedGroups() {
		return selectedGroups;
	}

	public void setSelectedGroups(String selectedGroups) {
		this.selectedGroups = selectedGroups;
	}

	public boolean hasGroups() {
		// Blank-only text counts as no groups: "  " trims to empty and gives false, while "A,B"
		// gives true.
		return categoryGroups != null && categoryGroups.trim().length() > 0;
	}

	@Override
	public String toString() {
		// Shows code, name, groups and choice, for log lines.
		return "T2Category [" + categoryCode + " " + categoryName + ", groups=" + categoryGroups
				+ ", selected=" + selected + ", selectedGroups=" + selectedGroups + "]";
	}
}
