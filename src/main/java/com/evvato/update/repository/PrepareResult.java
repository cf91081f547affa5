package com.evvato.update.repository;

import com.evvato.update.descriptor.Descriptor;

import java.io.File;
import java.util.Collection;

import org.eclipse.aether.artifact.Artifact;

/**
 * The Class PrepareResult.
 */
public class PrepareResult {
    
    /** The artifacts. */
    private final Collection<Artifact> artifacts;
    
    /** The descriptor. */
    private final Descriptor descriptor;
    
    /** The temp files. */
    private final Collection<File> tempFiles;

    /**
     * Instantiates a new prepare result.
     *
     * @param artifacts the artifacts
     * @param descriptor the descriptor
     * @param tempFiles the temp files
     */
    public PrepareResult(Collection<Artifact> artifacts, Descriptor descriptor, Collection<File> tempFiles) {
        // All three collections are kept by reference, so cleanup clears the caller's own
        // tempFiles collection.
        this.artifacts = artifacts;
        this.descriptor = descriptor;
        this.tempFiles = tempFiles;
    }

    /**
     * Gets the descriptor.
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
        return getDescriptor();
    }

    /**
     * Gets the artifacts.
     *
     * @return the artifacts
     */
    public Collection<Artifact> getArtifacts() {
        return artifacts;
    }

    /**
     * Deletes the temp files and clears the list.
     */
    public void cleanup() {
        // A null or empty collection makes this a no-op.
        if (tempFiles != null && !tempFiles.isEmpty()) {
            for (File tempFile : tempFiles) {
                if (tempFile != null && tempFile.exists()) {
                    // The delete result is not checked.
                    tempFile.delete();
                }
            }
            
            // Cleared either way, so a second call does nothing. This needs a modifiable
            // collection.
            tempFiles.clear();
        }
    }
}
