// Stand-in for the host's PermissionAndRoleResolver: resolves a grantee's permissions and roles.
package org.zennoren.security;

/**
 * Declares no methods in this stub, unlike the host's interface.
 */
public interface PermissionAndRoleResolver {
}
