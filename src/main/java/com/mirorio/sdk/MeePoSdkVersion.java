package com.mirorio.sdk;

/**
 * Holds the SDK version string as a single constant.
 */
public class MeePoSdkVersion
{
    /**
     * The version string of this SDK.
     */
    public static final String Version = "dev";
}
