package com.evvato.update.repository.event;

import org.eclipse.aether.artifact.Artifact;

/**
 * The Class ResolveVersionRangeStartEvent.
 */
public class ResolveVersionRangeStartEvent implements RepositoryEvent {
	
	/** The artifact. */
	protected final Artifact artifact;

	/**
	 * Instantiates a new resolve version range start event.
	 *
	 * @param artifact the artifact
	 */
	public ResolveVersionRangeStartEvent(Artifact artifact) {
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
