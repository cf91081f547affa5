package com.evvato.update.descriptor;

/**
 * A device an update is for, with the coordinates its relocation POM is installed under.
 */
public class Device {

    /** The group id. */
    private final String groupId;

    /** The artifact id. */
    private final String artifactId;

    /** The name. */
    private final String name;

    /**
     * Instantiates a new device.
     *
     * @param groupId the group id
     * @param artifactId the artifact id
     * @param name the name
     */
    public Device(String groupId, String artifactId, String name) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.name = name;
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
     * Name.
     *
     * @return the string
     */
    public String name() {
        return name;
    }
}
