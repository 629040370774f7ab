/* Stand-in for the maker's library class of the same name (stubs/, see README): only the members this app calls. */
package org.nordania.model.sync;

/** What the sync plan asks for one post: the server's side of it is changed by the *_SERVER, UPLOAD actions. */
public enum SynchronizationAction {
	/** the post is only on the client: create it on the server */
	UPLOAD,
	/** the post is only on the server: create it on the client */
	DOWNLOAD,
	/** the client's version replaces the server's */
	UPDATE_SERVER,
	/** the server's version replaces the client's */
	UPDATE_CLIENT,
	/** the post was deleted on the client: delete it on the server */
	DELETE_SERVER,
	/** the post was deleted on the server: delete it on the client */
	DELETE_CLIENT,
	/** nothing to do */
	OK
}
