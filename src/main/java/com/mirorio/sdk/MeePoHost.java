/*
 * Bundles the three host names used for API, content and web traffic, with three preset instances
 * built at class load. Two hosts are equal when their classes match exactly and all three names
 * are equal. hashCode combines the same three strings, so equal hosts hash alike.
 */
package com.mirorio.sdk;

public class MeePoHost
{
    public final String api;
    public final String content;
    public final String web;
    public static final MeePoHost Default1;
    public static final MeePoHost DefaultProduct;
    public static final MeePoHost DefaultTest;

    static {
        Default1 = fromBaseHost("cloud-provider.example");
        DefaultProduct = new MeePoHost("api.product.cloud-provider.example", "api-content.product.cloud-provider.example", "product.cloud-provider.example");
        DefaultTest = new MeePoHost("api.staging.cloud-provider.example", "api-content.staging.cloud-provider.example", "staging.cloud-provider.example");
    }

    public MeePoHost(String apiHost, String contentHost, String webHost)
    {
        this.api = apiHost;
        this.content = contentHost;
        this.web = webHost;
    }

    public boolean equals(Object other)
    {
        // The exact class check makes a subclass instance never equal a plain MeePoHost.
        return other != null && getClass().equals(other.getClass()) && equals((MeePoHost) other);
    }

    public int hashCode()
    {
        return java.util.Arrays.hashCode(new String[]{api, content, web});
    }

    public boolean equals(MeePoHost other)
    {
        // Calls equals on this object's fields, so all three must be non-null, as must the
        // argument.
        return this.api.equals(other.api) && this.content.equals(other.content) && this.web.equals(other.web);
    }

    // builds the api, content and www hosts under one base domain
    private static MeePoHost fromBaseHost(String baseHost)
    {
        return new MeePoHost("api." + baseHost, "api-content." + baseHost, "www." + baseHost);
    }
}
