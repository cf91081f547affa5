package com.evvato.update.repository.event;

import org.eclipse.aether.artifact.Artifact;

/**
 * The Class ResolveArtifactStartEvent.
 */
public class ResolveArtifactStartEvent implements RepositoryEvent {
	
	/** The artifact. */
	protected final Artifact artifact;

	/**
	 * Instantiates a new resolve artifact start event.
	 *
	 * @param artifact the artifact
	 */
	public ResolveArtifactStartEvent(Artifact artifact) {
		// Keeps the given artifact by reference.
		this.artifact = artifact;
	}

	/**
	 * Gets the artifact.
	 *
	 * @return the artifact
	 */
	public Artifact getArtifact() {
		return artifact;
	}
}
