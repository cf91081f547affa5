package com.evvato.update.repository.event;

import java.util.List;

import org.eclipse.aether.resolution.ArtifactResult;

/**
 * The Class ResolveArtifactsCompleteEvent.
 */
public class ResolveArtifactsCompleteEvent implements RepositoryEvent {
	
	/** The results. */
	protected final List<ArtifactResult> results;

	/**
	 * Instantiates a new resolve artifacts complete event.
	 *
	 * @param results the results
	 */
	public ResolveArtifactsCompleteEvent(List<ArtifactResult> results) {
		// Keeps the given list by reference, so later changes to it show through getResults.
		this.results = results;
	}

	/**
	 * Gets the results.
	 *
	 * @return the results
	 */
	public List<ArtifactResult> getResults() {
		return results;
	}
}
