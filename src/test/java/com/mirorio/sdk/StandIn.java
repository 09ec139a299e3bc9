package com.mirorio.sdk;

import com.mirorio.sdk.http.MeePoTrustManager;

import java.io.InputStream;

import meeposerver.MeePoServer;

/**
 * Starts the MeePo server stand-in once for all tests of a run, and trusts its certificates as
 * PanServiceImpl does.
 */
public final class StandIn
{
    private static MeePoServer server;

    public static synchronized MeePoClient client() throws Exception
    {
        if (server == null) {
            server = MeePoServer.start();
            ClassLoader loader = StandIn.class.getClassLoader();
            MeePoTrustManager.trustMeePoHosts(new InputStream[]{
                    loader.getResourceAsStream("res/raw/cert0"), loader.getResourceAsStream("res/raw/cert1")});
        }
        return new MeePoClient(new MeePoRequestConfig("StandIn test", "test"));
    }

    /** A name no other test of the run uses. */
    public static String unique(String prefix)
    {
        return prefix + System.nanoTime();
    }
}
