/*
 * Exercises the Data key-value store through its static calls: a named store is opened, written
 * and read, then closed and reopened to show that values persist. It is also deleted, and given an
 * XML properties stream whose entries answer reads for keys that were never written. Each test
 * opens the store itself before any other call.
 */
package com.dratavel.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

	@Test
	public void valuesAreStoredKeptAcrossReopenAndDeleted() {
		Context app = RuntimeEnvironment.getApplication();
		Data.open(app, "store");
		// Writing the same key twice keeps only the later value, as the read below checks.
		Data.writeString("email", "ana@example.com");
		Data.writeString("email", "ana@example.ie");
		assertTrue(Data.writeInt("count", 42));
		assertTrue(Data.writeString("lang", 2, "ga"));
		assertEquals("ana@example.ie", Data.getString("email"));
		assertEquals(42, Data.getInt("count"));
		// A missing key reads as null for strings and -1 for ints, so a stored -1 looks the same
		// as an absent int.
		assertNull(Data.getString("absent"));
		assertEquals(-1, Data.getInt("absent"));

		Data.close();
		Data.open(app, "store");
		assertEquals("ana@example.ie", Data.getString("email"));
		assertEquals(42, Data.getInt("count"));

		// deleteDB empties the open store at once, and it stays empty after a close and reopen.
		Data.deleteDB("store");
		assertNull(Data.getString("email"));
		Data.close();
		Data.open(app, "store");
		assertNull(Data.getString("email"));
	}

	@Test
	public void settingsAnswerForKeysThatAreNotStored() throws Exception {
		Data.open(RuntimeEnvironment.getApplication(), "store");
		Data.setProperties(new ByteArrayInputStream(("<?xml version=\"1.0\"?><!DOCTYPE properties SYSTEM"
				+ " \"http://java.sun.com/dtd/properties.dtd\"><properties><entry key=\"size\">7</entry>"
				+ "<entry key=\"colour\">blue</entry></properties>").getBytes(StandardCharsets.UTF_8)));
		// The property text 7 comes back as the int 7, and colour answers from the properties
		// until a stored value for the same key overrides it.
		assertEquals(7, Data.getInt("size"));
		assertEquals("blue", Data.getString("colour"));
		Data.writeString("colour", "red");
		assertEquals("red", Data.getString("colour"));
	}
}
