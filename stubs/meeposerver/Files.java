/*
 * Part of the MeePo server stand-in (see MeePoServer).
 */
package meeposerver;

final class Files
{
    static void register(MeePoServer server)
    {
    }
}
