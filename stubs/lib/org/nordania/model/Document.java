/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.model;

public class Document {
	private String fileName;
	private String md5hash;

	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(final String fileName) {
		this.fileName = fileName;
	}

	public String getMd5hash() {
		return this.md5hash;
	}

	public void setMd5hash(final String md5hash) {
		this.md5hash = md5hash;
	}
}
