// Stand-in for the host's GRNTypes: the known kinds of shareable entities.
package org.zennoren.grn;

public class GRNTypes {
    /**
     * Only TEAM exists here; the host's GRNTypes also defines other types, such as USER, STREAM
     * and DASHBOARD.
     */
    public static final GRNType TEAM = new GRNType("team");
}
