package com.evvato.update.repository.event;

import com.evvato.update.repository.InstallResult;

/**
 * The Class InstallCompleteEvent.
 */
public class InstallCompleteEvent implements RepositoryEvent {
	
	/** The result. */
	protected final InstallResult result;

	/**
	 * Instantiates a new install complete event.
	 *
	 * @param result the result
	 */
	public InstallCompleteEvent(InstallResult result) {
		// Keeps the given result by reference.
		this.result = result;
	}

	/**
	 * Gets the result.
	 *
	 * @return the result
	 */
	public InstallResult getResult() {
		return result;
	}
}
