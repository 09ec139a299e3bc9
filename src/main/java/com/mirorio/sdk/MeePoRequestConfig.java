package com.mirorio.sdk;

/**
 * Settings shared by every request of a MeePoClient.
 */
public class MeePoRequestConfig
{
    /**
     * Sent as the User-Agent header of each request.
     */
    public final String clientIdentifier;
    /**
     * "test" selects the test host in MeePoClient(MeePoRequestConfig); anything else, the product
     * host.
     */
    public final String env;

    public MeePoRequestConfig(String clientIdentifier, String env)
    {
        this.clientIdentifier = clientIdentifier;
        this.env = env;
    }
}
