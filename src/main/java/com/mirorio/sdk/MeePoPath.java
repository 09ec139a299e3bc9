package com.mirorio.sdk;

/**
 * Paths in a group's root are absolute: they start with "/".
 */
public final class MeePoPath
{
    private MeePoPath()
    {
    }

    /**
     * Throws IllegalArgumentException, naming {@code argName}, if {@code path} is null or does not
     * start with "/".
     */
    public static void checkArg(String argName, String path)
    {
        if (path == null) {
            throw new IllegalArgumentException("'" + argName + "' should not be null");
        }
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("'" + argName + "' should start with \"/\": \"" + path + "\"");
        }
    }
}
