package com.evvato.update.repository.event;

import org.eclipse.aether.resolution.ArtifactResult;

/**
 * The Class ResolveArtifactCompleteEvent.
 */
public class ResolveArtifactCompleteEvent implements RepositoryEvent {
	
	/** The result. */
	protected final ArtifactResult result;

	/**
	 * Instantiates a new resolve artifact complete event.
	 *
	 * @param result the result
	 */
	public ResolveArtifactCompleteEvent(ArtifactResult result) {
		// Keeps the given artifact result by reference.
		this.result = result;
	}

	/**
	 * Gets the result.
	 *
	 * @return the result
	 */
	public ArtifactResult getResult() {
		return result;
	}
}
