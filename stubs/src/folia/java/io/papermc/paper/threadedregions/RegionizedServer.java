// Stand-in for the server API: the Folia marker class, on the class path only in Folia mode.
package io.papermc.paper.threadedregions;

/** Its presence tells plugins that the server runs Folia. */
public final class RegionizedServer {
}
