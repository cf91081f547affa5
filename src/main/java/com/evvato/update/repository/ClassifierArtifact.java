package com.evvato.update.repository;

import com.evvato.update.descriptor.util.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * A side artifact, identified by a classifier, to install or deploy alongside a primary artifact.
 */
public class ClassifierArtifact {
    private String classifier = null;
    private String extension = null;
    private File file = null;

    /**
     * Constructor for an extra {@link org.eclipse.aether.artifact.Artifact}  belonging to another
     * {@link org.eclipse.aether.artifact.Artifact}
     *
     * @param classifier the classifier of the artifact to install/deploy along side
     * otherwise use a new classifier
     */
    public ClassifierArtifact(String classifier) {
        this.classifier = classifier;
    }

    /**
     * Constructor for an extra {@link org.eclipse.aether.artifact.Artifact}  belonging to another
     * {@link org.eclipse.aether.artifact.Artifact}
     *
     * @param classifier the classifier of the artifact to install/deploy along side
     * @param file the file location of artifact
     * otherwise use a new classifier
     */
    public ClassifierArtifact(String classifier, File file) throws IOException {
        // The extension always comes from the file here, replacing nothing since the classifier
        // constructor leaves it null.
        this(classifier);
        this.file = file;
        this.extension = FileUtil.getFileExtension(this.file);
    }

    /**
     * Constructor for an extra {@link org.eclipse.aether.artifact.Artifact}  belonging to another
     * {@link org.eclipse.aether.artifact.Artifact}
     *
     * @param classifier the classifier of the artifact to install/deploy along side
     * @param file the file location of artifact
     * @param extension the extension of the artifact to install/deploy along side
     * otherwise use a new classifier
     */
    public ClassifierArtifact(String classifier, File file, String extension) throws IOException {
        // The given extension is kept as is, even when null; it is not derived from the file.
        this(classifier);
        this.file=file;
        this.extension = extension;
    }

    /**
     * Returns the classifier of the artifact to install/deploy along side the primary artifact otherwise use a new
     * classifier
     *
     * @return the classifier
     */
    public String classifier() {
        return classifier;
    }

    /**
     * Sets the classifier of the artifact to install/deploy along side the primary artifact otherwise use a new
     * classifier
     *
     * @param classifier the classifier to use
     * @return the classifier artifact
     */
    public ClassifierArtifact classifier(String classifier) {
        this.classifier = classifier;
        return this;
    }

    /**
     * Returns true if artifact has a classifier.
     *
     * @return has classifier the has classifier
     */
    public boolean hasClassifier() {
        // An empty string counts as no classifier, the same as null.
        return classifier != null && !classifier.isEmpty();
    }

    /**
     * Returns the file to be deloyed/installed.
     *
     * @return the file
     */
    public File file() {
        return file;
    }

    /**
     * Sets the file to be deloyed/installed.
     *
     * @param file the file
     * @return the classifier artifact
     * @throws IOException the IO exception
     */
    public ClassifierArtifact file(File file) throws IOException {
        this.file = file;

        // An extension set earlier, by constructor or setter, is kept; it is derived from the new
        // file only when still null.
        if (this.extension == null) {
            this.extension = FileUtil.getFileExtension(this.file);
        }

        return this;
    }

    /**
     * Sets the file to be deloyed/installed.
     *
     * @param path the file
     * @return the classifier artifact
     * @throws IOException the IO exception
     */
    public ClassifierArtifact file(String path) throws IOException {
        // The path is wrapped without checks, so a path to a missing file is accepted here and
        // only hasFile reports it.
        return file(new File(path));
    }

    /**
     * Returns true if artifact has a file.
     *
     * @return true, if has file
     */
    public boolean hasFile() {
        // Checks the disk at call time, so the answer can change after construction.
        return file != null && file.exists();
    }

    /**
     * Gets the extension.
     *
     * @return the extension
     */
    public String extension() {
        return this.extension;
    }

    /**
     * Extension.
     *
     * @param extension the extension
     * @return the classifier artifact
     */
    public ClassifierArtifact extension(String extension) {
        this.extension = extension;
        return this;
    }

    public boolean hasExtension() {
        return this.extension != null && !this.extension.isEmpty();
    }

    /**
     * Valid when it has a classifier and a file that exists; the extension is not checked.
     */
    public boolean isValid() {
        return hasClassifier() && hasFile();
    }
}
