/*
 * Loads the library's version string once, at class initialization, from a classpath properties
 * resource, and lets a non-blank system property replace it. The static block reads the resource
 * first, then builds the single shared instance through the private constructor, which rejects
 * blank values. A missing resource, a read error or a blank value becomes an
 * IllegalStateException, so class initialization fails. current() returns that shared instance,
 * while read() builds further instances from any Properties it is given. Equality and hashing
 * compare only the version string.
 */
package com.jalrenor.platformfederation.client.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Platform Federation API lib version.
 */
public class PlatformFederationVersion {
    /**
     * Set only by the static block; it is non-null after a successful class init, since every
     * failure path throws.
     */
    private static PlatformFederationVersion CURRENT;
    private static final String VERSION_PROPS_FILE = "META-INF/platformfederation.version.properties";
    private static final String VERSION_KEY = "platformfederation.version";

    /**
     * System property that allows overriding the API version at runtime (for debugging).
     * When set, takes precedence over the version in {@code platformfederation.version.properties}.
     * Example: {@code -Dplatformfederation.debug.version=99.0.0}
     */
    static final String VERSION_OVERRIDE_SYSTEM_PROP = "platformfederation.debug.version";

    private final String version;

    // Load eagerly upon class init
    static {
        Properties props = new Properties();
        try (InputStream is = PlatformFederationVersion.class.getClassLoader().getResourceAsStream(VERSION_PROPS_FILE)) {
            if (is == null) {
                throw new IllegalStateException("Version properties file not found: " + VERSION_PROPS_FILE);
            }
            props.load(is);
        } catch (IOException e) {
            throw new IllegalStateException("Error occurred while reading version properties file: " + VERSION_PROPS_FILE, e);
        }

        String overrideVersion = System.getProperty(VERSION_OVERRIDE_SYSTEM_PROP);
        try {
            if (isNotBlank(overrideVersion)) {
                CURRENT = new PlatformFederationVersion(overrideVersion);
            } else {
                CURRENT = read(props);
            }
        } catch (IllegalArgumentException e) {
            // Names the source of the bad value; for example, an override of "   " counts as
            // blank, so the file value is used, and if that is missing this message blames the
            // properties file.
            throw new IllegalStateException("Invalid version value: " + (isNotBlank(overrideVersion) ? "system property override" : "properties file"), e);
        }
    }

    private PlatformFederationVersion(String version) {
        this.version = version;
        validate();
    }

    /**
     * A missing key yields null, which validate rejects with IllegalArgumentException instead of
     * creating an instance.
     */
    public static PlatformFederationVersion read(Properties props) {
        String version = props.getProperty(VERSION_KEY);
        return new PlatformFederationVersion(version);
    }

    public static PlatformFederationVersion current() {
        return CURRENT;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "PlatformFederationVersion{" +
                "version='" + version + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlatformFederationVersion that = (PlatformFederationVersion) o;
        return version.equals(that.version);
    }

    @Override
    public int hashCode() {
        return version.hashCode();
    }

    private void validate() {
        if (isBlank(version)) {
            throw new IllegalArgumentException("Version cannot be blank");
        }
    }

    private static boolean isBlank(String str) {
        // Whitespace-only strings count as blank, but a value such as " 1.0 " passes and is stored
        // untrimmed.
        return str == null || str.trim().isEmpty();
    }

    private static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
