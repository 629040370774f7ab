/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.model.sync;

import java.util.Date;

import org.nordania.model.Post;
import org.nordania.model.Resource;

public class SynchronizationPost {
	private String intraHash;
	private Date createDate;
	private Date changeDate;
	private SynchronizationAction action;
	private Post<? extends Resource> post;

	public String getIntraHash() {
		return this.intraHash;
	}

	public void setIntraHash(final String intraHash) {
		this.intraHash = intraHash;
	}

	public Date getCreateDate() {
		return this.createDate;
	}

	public void setCreateDate(final Date createDate) {
		this.createDate = createDate;
	}

	public Date getChangeDate() {
		return this.changeDate;
	}

	public void setChangeDate(final Date changeDate) {
		this.changeDate = changeDate;
	}

	public SynchronizationAction getAction() {
		return this.action;
	}

	public void setAction(final SynchronizationAction action) {
		this.action = action;
	}

	public Post<? extends Resource> getPost() {
		return this.post;
	}

	public void setPost(final Post<? extends Resource> post) {
		this.post = post;
	}
}
