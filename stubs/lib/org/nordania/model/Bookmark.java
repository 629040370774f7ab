/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.model;

public class Bookmark extends Resource {
	private String url;

	/** Both hashes of a bookmark are made from its url. */
	@Override
	public void recalculateHashes() {
		final String hash = hash(normalize(this.url));
		this.setIntraHash(hash);
		this.setInterHash(hash);
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}
}
