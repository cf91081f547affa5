package com.evvato.update.repository.event;

import java.util.Collection;

import org.eclipse.aether.artifact.Artifact;

/**
 * The Class ResolveArtifactsStartEvent.
 */
public class ResolveArtifactsStartEvent implements RepositoryEvent {
	
	/** The artifacts. */
	protected final Collection<Artifact> artifacts;

	/**
	 * Instantiates a new resolve artifacts start event.
	 *
	 * @param artifacts the artifacts
	 */
	public ResolveArtifactsStartEvent(Collection<Artifact> artifacts) {
		// Keeps the given collection by reference, so later changes to it show through
		// getArtifacts.
		this.artifacts = artifacts;
	}

	/**
	 * Gets the artifacts.
	 *
	 * @return the artifacts
	 */
	public Collection<Artifact> getArtifacts() {
		return artifacts;
	}
}
