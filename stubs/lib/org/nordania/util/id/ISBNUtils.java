/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.util.id;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ISBNUtils {
	private static final Pattern ISBN = Pattern.compile("(?<![0-9])(?:97[89][- ]?)?[0-9](?:[- ]?[0-9]){8}[- ]?[0-9Xx](?![0-9])");
	private static final Pattern ISSN = Pattern.compile("(?<![0-9])[0-9]{4}-?[0-9]{3}[0-9Xx](?![0-9])");

	private ISBNUtils() {
	}

	/** @return the first ISBN-10 or ISBN-13 with a valid check digit in the text, without separators, or null */
	public static String extractISBN(final String text) {
		if (text == null) {
			return null;
		}
		final Matcher matcher = ISBN.matcher(text);
		while (matcher.find()) {
			final String isbn = matcher.group().replaceAll("[- ]", "").toUpperCase();
			if (isbn.length() == 10 ? validISBN10(isbn) : isbn.length() == 13 && validISBN13(isbn)) {
				return isbn;
			}
		}
		return null;
	}

	/** @return the first ISSN with a valid check digit in the text, as NNNN-NNNN, or null */
	public static String extractISSN(final String text) {
		if (text == null) {
			return null;
		}
		final Matcher matcher = ISSN.matcher(text);
		while (matcher.find()) {
			final String issn = matcher.group().replace("-", "").toUpperCase();
			int sum = 0;
			for (int i = 0; i < 7; i++) {
				sum += (issn.charAt(i) - '0') * (8 - i);
			}
			final int check = (11 - sum % 11) % 11;
			if (issn.charAt(7) == (check == 10 ? 'X' : (char) ('0' + check))) {
				return issn.substring(0, 4) + "-" + issn.substring(4);
			}
		}
		return null;
	}

	private static boolean validISBN10(final String isbn) {
		int sum = 0;
		for (int i = 0; i < 10; i++) {
			final char c = isbn.charAt(i);
			if (c == 'X' && i < 9) {
				return false;
			}
			sum += (c == 'X' ? 10 : c - '0') * (10 - i);
		}
		return sum % 11 == 0;
	}

	private static boolean validISBN13(final String isbn) {
		int sum = 0;
		for (int i = 0; i < 13; i++) {
			final char c = isbn.charAt(i);
			if (c == 'X') {
				return false;
			}
			sum += (c - '0') * (i % 2 == 0 ? 1 : 3);
		}
		return sum % 10 == 0;
	}
}
