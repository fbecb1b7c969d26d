/*
 * Small string helpers; each returns null for null input.
 */
package com.dratavel.lib.utils;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.LinkedHashSet;

public class StrUtils {

	// Re-reads text that was decoded as ISO-8859-1 (Volley's default charset) as UTF-8
	public static String convertUTF8ToString(String s) {
		if (s == null) {
			return null;
		}
		// Each char is turned back into its single byte, and the bytes are decoded as UTF-8, so
		// multi-byte characters split by the ISO-8859-1 decoding are rejoined; chars above U+00FF
		// become '?' first.
		return new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	// "A,B,A" gives "A,B": the items are trimmed and the first of each kept, in order
	public static String deDupStrings(String s) {
		if (s == null) {
			return null;
		}
		LinkedHashSet<String> items = new LinkedHashSet<String>();
		for (String item : s.split(",")) {
			// Blank items, as in "A,,B", are dropped.
			if (item.trim().length() > 0) {
				items.add(item.trim());
			}
		}
		return String.join(",", items);
	}

	public static String stripChar(String s, char c) {
		// Removes every occurrence, e.g. '-' on "a-b-c" gives "abc".
		return s == null ? null : s.replace(String.valueOf(c), "");
	}

	// "Éire" gives "Eire"
	public static String stripAccents(String s) {
		if (s == null) {
			return null;
		}
		// NFD splits each letter from its accent marks, and \p{M} removes the marks.
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}
