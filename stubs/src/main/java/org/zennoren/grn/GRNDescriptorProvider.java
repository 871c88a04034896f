// Stand-in for the host's GRNDescriptorProvider: describes the entities of one GRN type.
package org.zennoren.grn;

/**
 * Declares no methods in this stub, unlike the host's interface.
 */
public interface GRNDescriptorProvider {
}
