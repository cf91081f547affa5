package com.evvato.update.repository;

import com.evvato.update.descriptor.Descriptor;

import java.util.Collection;

import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.deployment.DeployRequest;
import org.eclipse.aether.metadata.Metadata;

/**
 * The Class DeployResult.
 */
public class DeployResult {
    
    /** The deploy result. */
    protected final org.eclipse.aether.deployment.DeployResult deployResult;
    
    /** The descriptor. */
    protected final Descriptor descriptor;

    /**
     * Instantiates a new deploy result.
     *
     * @param deployResult the deploy result
     * @param descriptor the descriptor
     */
    public DeployResult(org.eclipse.aether.deployment.DeployResult deployResult, Descriptor descriptor) {
        // The Aether result is kept by reference, and the accessors below read straight from it.
        this.deployResult = deployResult;
        this.descriptor = descriptor;
    }

    /**
     * The Result of deploy.
     *
     * @return the result of deploy
     */
    public org.eclipse.aether.deployment.DeployResult getDeployResult() {
        return deployResult;
    }

    /**
     * Results descriptor.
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
    public DeployRequest getRequest() {
        // Request, artifacts and metadata all come from the wrapped Aether result, not from copies
        // taken at construction.
        return deployResult.getRequest();
    }

    /**
     * Gets the artifacts.
     *
     * @return the artifacts
     */
    public Collection<Artifact> getArtifacts() {
        return deployResult.getArtifacts();
    }

    /**
     * Gets the metadata.
     *
     * @return the metadata
     */
    public Collection<Metadata> getMetadata() {
        return deployResult.getMetadata();
    }

    @Override
    public String toString() {
        // Prints the artifacts, then the metadata, separated by a comma, using each collection's
        // own toString.
        return getArtifacts() + ", " + getMetadata();
    }
}
