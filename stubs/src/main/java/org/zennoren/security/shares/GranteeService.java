// Stand-in for the host's GranteeService: who entities can be shared with.
package org.zennoren.security.shares;

/**
 * Declares no methods in this stub, unlike the host's interface.
 */
public interface GranteeService {
}
