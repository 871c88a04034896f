/*
 * Implements PermissionAndRoleResolver with an empty body, declaring no members of its own.
 */
package org.zennoren.plugins.security;

import org.zennoren.security.PermissionAndRoleResolver;

public class EnterprisePermissionAndRoleResolver implements PermissionAndRoleResolver {
}
