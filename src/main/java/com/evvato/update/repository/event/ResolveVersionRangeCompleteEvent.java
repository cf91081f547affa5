package com.evvato.update.repository.event;

import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.resolution.VersionRangeResult;

/**
 * The Class ResolveVersionRangeCompleteEvent.
 */
public class ResolveVersionRangeCompleteEvent implements RepositoryEvent {
	
	/** The artifact. */
	protected final Artifact artifact;
	
	/** The result. */
	protected final VersionRangeResult versionRangeResult;

	/**
	 * Instantiates a new resolve version range complete event.
	 *
	 * @param artifact the artifact
	 * @param versionRangeResult the version range result
	 */
	public ResolveVersionRangeCompleteEvent(Artifact artifact, VersionRangeResult versionRangeResult) {
		// Pairs the artifact whose range was resolved with the result, both kept by reference.
		this.artifact = artifact;
		this.versionRangeResult = versionRangeResult;
	}

	/**
	 * Gets the artifact.
	 *
	 * @return the artifact
	 */
	public Artifact getArtifact() {
		return artifact;
	}

	/**
	 * Gets the result.
	 *
	 * @return the result
	 */
	public VersionRangeResult getResult() {
		// Returns the range result as given. The artifact is available separately through
		// getArtifact.
		return versionRangeResult;
	}
}
