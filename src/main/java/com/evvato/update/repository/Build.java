package com.evvato.update.repository;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The Class Build.
 */
public class Build {
    
    /**
     * Instantiates a new build.
     */
    private Build() { }

    /** The properties. */
    private static Properties properties = null;

    /**
     * Gets a build property, loading the build properties on first use.
     *
     * @param property the property
     * @param defaultValue the default value
     * @return the string
     */
    private static String get(String property, String defaultValue) {
        // Loaded on the first call and cached for later calls. If loading throws an IOException,
        // the empty Properties stays cached, so every lookup returns its default value.
        if (properties == null) {
            // The leading slash makes the path absolute, so it resolves from the classpath root
            // whatever the loading class's package is.
            try (InputStream in = Build.class.getResourceAsStream("/com/evvato/update/repository/build.properties")) {
                properties = new Properties();
                properties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return properties.getProperty(property, defaultValue);
    }

    /**
     * Name.
     *
     * @return the string
     */
    public static String name() {
        // Each accessor falls back to "UNKNOWN" when its key is absent.
        return get("name", "UNKNOWN");
    }

    /**
     * Version.
     *
     * @return the string
     */
    public static String version() {
        return get("version", "UNKNOWN");
    }

    /**
     * Timestamp.
     *
     * @return the string
     */
    public static String timestamp() {
        return get("timestamp", "UNKNOWN");
    }
}
