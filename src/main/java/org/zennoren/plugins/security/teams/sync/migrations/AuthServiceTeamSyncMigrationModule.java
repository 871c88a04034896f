/*
 * Registers a module with the legacy auth service migration; it declares no members of its own.
 */
package org.zennoren.plugins.security.teams.sync.migrations;

import org.graylog2.migrations.V20201103145400_LegacyAuthServiceMigration;

public class AuthServiceTeamSyncMigrationModule implements V20201103145400_LegacyAuthServiceMigration.MigrationModule {
}
