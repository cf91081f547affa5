package com.evvato.update.repository.event;

import com.evvato.update.repository.DeployResult;

/**
 * The Class DeployCompleteEvent.
 */
public class DeployCompleteEvent implements RepositoryEvent {
	
	/** The result. */
	protected final DeployResult result;

	/**
	 * Instantiates a new deploy complete event.
	 *
	 * @param result the result
	 */
	public DeployCompleteEvent(DeployResult result) {
		// Keeps the given result by reference.
		this.result = result;
	}

	/**
	 * Gets the result.
	 *
	 * @return the result
	 */
	public DeployResult getResult() {
		return result;
	}
}
