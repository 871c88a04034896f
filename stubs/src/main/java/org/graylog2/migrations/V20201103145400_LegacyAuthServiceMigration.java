// Stand-in for the host's legacy auth service migration; plug-ins add MigrationModules to it.
package org.graylog2.migrations;

public class V20201103145400_LegacyAuthServiceMigration {
    public interface MigrationModule {
    }
}
