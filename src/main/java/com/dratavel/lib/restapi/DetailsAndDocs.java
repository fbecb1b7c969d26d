/*
 * Holds the docs list reply as Gson fills it: contact email, documents, household and student ids,
 * and year tags. Missing fields stay null, or 0 for the two ids.
 */
package com.dratavel.lib.restapi;

import java.util.List;

/**
 * The docs list reply, read by Gson.
 */
public class DetailsAndDocs {
	private String email;
	private List<Object> docs;
	private long householdId;
	private int studentId;
	private List<String> yearTags;

	public String getEmail() {
		return email;
	}

	public List<Object> getDocs() {
		return docs;
	}

	public long getHouseholdId() {
		return householdId;
	}

	public int getStudentId() {
		return studentId;
	}

	public List<String> getYearTags() {
		return yearTags;
	}
}
