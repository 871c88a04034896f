/*
 * Wires the archive plug-in into Guice: assisted-inject factories for the backends, output
 * templates and archive job, and Jackson subtypes so stored backend settings deserialize into
 * their concrete class.
 */
package org.zennoren.plugins.archive;

import com.google.inject.assistedinject.FactoryModuleBuilder;

import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.archive.backends.OutputTemplate;
import org.zennoren.plugins.archive.backends.fs.FSBackend;
import org.zennoren.plugins.archive.backends.fs.FSBackendSettingsDTOV1;
import org.zennoren.plugins.archive.backends.s3.S3Backend;
import org.zennoren.plugins.archive.backends.s3.S3BackendSettingsDTOV1;
import org.zennoren.plugins.archive.job.ArchiveCreateJob;

/**
 * Guice module of the archive plug-in: the backends, the output templates and the archive job.
 */
public class ArchiveModule extends PluginModule {
    @Override
    protected void configure() {
        // FactoryModuleBuilder generates each Factory interface's implementation, combining the
        // @Assisted call arguments with injected dependencies.
        install(new FactoryModuleBuilder().build(FSBackend.Factory.class));
        install(new FactoryModuleBuilder().build(OutputTemplate.Factory.class));
        install(new FactoryModuleBuilder().build(ArchiveCreateJob.Factory.class));
        install(new FactoryModuleBuilder().build(S3Backend.Factory.class));
        // These type names are what the settings' "type" property holds and what
        // ArchiveBackendFactory switches on, so a new backend needs both a registration here and a
        // case there.
        registerJacksonSubtype(FSBackendSettingsDTOV1.class, FSBackendSettingsDTOV1.TYPE_NAME);
        registerJacksonSubtype(S3BackendSettingsDTOV1.class, S3BackendSettingsDTOV1.TYPE_NAME);
    }
}
