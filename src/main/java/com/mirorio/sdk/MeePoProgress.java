/*
 * Callback that receives a single long progress value through publish.
 */
package com.mirorio.sdk;

public interface MeePoProgress
{
    public void publish(long progress);
}
