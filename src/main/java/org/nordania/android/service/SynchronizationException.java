package org.nordania.android.service;

/**
 * Thrown when some errors arise during synchronization.
 *
 */
public class SynchronizationException extends Exception {

	/** serial version uid. */
	private static final long serialVersionUID = -7995408988636692452L;
}
