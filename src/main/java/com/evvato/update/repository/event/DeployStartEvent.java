package com.evvato.update.repository.event;

import org.eclipse.aether.deployment.DeployRequest;

/**
 * The Class DeployStartEvent.
 */
public class DeployStartEvent implements RepositoryEvent {
	
	/** The request. */
	protected final DeployRequest request;

	/**
	 * Instantiates a new deploy start event.
	 *
	 * @param request the request
	 */
	public DeployStartEvent(DeployRequest request) {
		// Keeps the given request by reference.
		this.request = request;
	}

	/**
	 * Gets the request.
	 *
	 * @return the request
	 */
	public DeployRequest getRequest() {
		return request;
	}
}
