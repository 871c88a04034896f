/*
 * Declares a grantee service implementation with no members of its own.
 */
package org.zennoren.plugins.security.shares;

import org.zennoren.security.shares.GranteeService;

public class EnterpriseGranteeService implements GranteeService {
}
