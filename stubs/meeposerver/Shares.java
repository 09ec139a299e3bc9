/*
 * Part of the MeePo server stand-in (see MeePoServer).
 */
package meeposerver;

final class Shares
{
    static void register(MeePoServer server)
    {
    }
}
