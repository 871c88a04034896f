// Stand-in for the host's GRNType: a kind of entity that can be shared.
package org.zennoren.grn;

public final class GRNType {
    private final String type;

    public GRNType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
