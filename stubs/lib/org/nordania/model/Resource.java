/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.model;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Resource {
	private String title;
	private String intraHash;
	private String interHash;

	/** Sets both hashes from the resource's identifying fields. */
	public abstract void recalculateHashes();

	/** @return the 32 hex digit MD5 of the text */
	protected static String hash(final String text) {
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the value, trimmed and lower case, or the empty string for null */
	protected static String normalize(final String value) {
		return value == null ? "" : value.trim().toLowerCase();
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getIntraHash() {
		return this.intraHash;
	}

	public void setIntraHash(final String intraHash) {
		this.intraHash = intraHash;
	}

	public String getInterHash() {
		return this.interHash;
	}

	public void setInterHash(final String interHash) {
		this.interHash = interHash;
	}
}
