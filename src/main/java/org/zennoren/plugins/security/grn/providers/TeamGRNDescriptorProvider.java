/*
 * Declares a team GRN descriptor provider with no members of its own.
 */
package org.zennoren.plugins.security.grn.providers;

import org.zennoren.grn.GRNDescriptorProvider;

public class TeamGRNDescriptorProvider implements GRNDescriptorProvider {
}
