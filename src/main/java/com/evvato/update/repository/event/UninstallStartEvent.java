package com.evvato.update.repository.event;

import org.eclipse.aether.artifact.Artifact;

/**
 * The Class UninstallStartEvent.
 */
public class UninstallStartEvent implements RepositoryEvent {
	
	/** The artifact. */
	protected final Artifact artifact;

	/**
	 * Instantiates a new uninstall start event.
	 *
	 * @param artifact the artifact
	 */
	public UninstallStartEvent(Artifact artifact) {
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
