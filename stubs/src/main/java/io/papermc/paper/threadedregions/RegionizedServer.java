// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package io.papermc.paper.threadedregions;

/** Empty: its presence tells bStats to take its Folia path. */
public final class RegionizedServer {
    private RegionizedServer() {}
}
