package com.evvato.update.descriptor;

/**
 * The coordinates of an update's release.
 */
public class Release {

    /** The group id. */
    private final String groupId;

    /** The artifact id. */
    private final String artifactId;

    /** The version. */
    private final String version;

    /** The extension. */
    private final String extension;

    /**
     * Instantiates a new release.
     *
     * @param groupId the group id
     * @param artifactId the artifact id
     * @param version the version
     * @param extension the extension of the update file
     */
    public Release(String groupId, String artifactId, String version, String extension) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.extension = extension;
    }

    /**
     * Group id.
     *
     * @return the string
     */
    public String groupId() {
        return groupId;
    }

    /**
     * Artifact id.
     *
     * @return the string
     */
    public String artifactId() {
        return artifactId;
    }

    /**
     * Version.
     *
     * @return the string
     */
    public String version() {
        return version;
    }

    /**
     * Gets the version.
     *
     * @return the version
     */
    public String getVersion() {
        return version();
    }

    /**
     * Extension.
     *
     * @return the string
     */
    public String extension() {
        return extension;
    }
}
