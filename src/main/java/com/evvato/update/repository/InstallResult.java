package com.evvato.update.repository;

import com.evvato.update.descriptor.Descriptor;

import java.util.Collection;

import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.installation.InstallRequest;
import org.eclipse.aether.metadata.Metadata;

/**
 * The Class InstallResult.
 */
public class InstallResult {
    
    /** The install result. */
    protected final org.eclipse.aether.installation.InstallResult installResult;
    
    /** The descriptor. */
    protected final Descriptor descriptor;

    /**
     * Instantiates a new artifact install result.
     *
     * @param installResult the install result
     * @param descriptor the descriptor
     */
    public InstallResult(org.eclipse.aether.installation.InstallResult installResult, Descriptor descriptor) {
        // The Aether result is kept by reference, and the accessors below read straight from it.
        this.installResult = installResult;
        this.descriptor = descriptor;
    }

    /**
     * Result of Install.
     *
     * @return the result
     */
    public org.eclipse.aether.installation.InstallResult getInstallResult() {
        return installResult;
    }

    /**
     * Result descriptor.
     *
     * @return the descriptor
     */
    public Descriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Descriptor.
     *
     * @return the descriptor
     */
    public Descriptor descriptor() {
        // Alias of getDescriptor.
        return getDescriptor();
    }

    /**
     * Gets the request.
     *
     * @return the request
     */
    public InstallRequest getRequest() {
        // Request, artifacts and metadata all come from the wrapped Aether result, not from copies
        // taken at construction.
        return installResult.getRequest();
    }

    /**
     * Gets the artifacts.
     *
     * @return the artifacts
     */
    public Collection<Artifact> getArtifacts() {
        return installResult.getArtifacts();
    }

    /**
     * Gets the metadata.
     *
     * @return the metadata
     */
    public Collection<Metadata> getMetadata() {
        return installResult.getMetadata();
    }

	@Override
	public String toString() {
		// Prints the artifacts, then the metadata, separated by a comma, using each collection's
		// own toString.
		return getArtifacts() + ", " + getMetadata();
	}
}
