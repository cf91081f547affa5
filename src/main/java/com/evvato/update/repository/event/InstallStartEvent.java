package com.evvato.update.repository.event;

import org.eclipse.aether.installation.InstallRequest;

/**
 * The Class InstallStartEvent.
 */
public class InstallStartEvent implements RepositoryEvent {
	
	/** The request. */
	protected final InstallRequest request;

	/**
	 * Instantiates a new install start event.
	 *
	 * @param request the request
	 */
	public InstallStartEvent(InstallRequest request) {
		// Keeps the given request by reference.
		this.request = request;
	}

	/**
	 * Gets the request.
	 *
	 * @return the request
	 */
	public InstallRequest getRequest() {
		return request;
	}
}
