package com.evvato.update.descriptor;

import java.util.List;

/**
 * The release of an update and the devices it is for, as read from a descriptor file.
 */
public class Descriptor {

    /** The release. */
    private final Release release;

    /** The devices. */
    private final List<Device> devices;

    /**
     * Instantiates a new descriptor.
     *
     * @param release the release
     * @param devices the devices
     */
    public Descriptor(Release release, List<Device> devices) {
        this.release = release;
        this.devices = devices;
    }

    /**
     * Release.
     *
     * @return the release
     */
    public Release release() {
        return release;
    }

    /**
     * Gets the devices.
     *
     * @return the devices
     */
    public List<Device> getDevices() {
        return devices;
    }
}
