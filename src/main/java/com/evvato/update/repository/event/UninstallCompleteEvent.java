package com.evvato.update.repository.event;

import org.eclipse.aether.artifact.Artifact;

/**
 * The Class UninstallCompleteEvent.
 */
public class UninstallCompleteEvent implements RepositoryEvent {
	
	/** The artifact. */
	protected final Artifact artifact;

	/**
	 * Instantiates a new uninstall complete event.
	 *
	 * @param artifact the artifact
	 */
	public UninstallCompleteEvent(Artifact artifact) {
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
