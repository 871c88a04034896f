/*
 * Base of the polymorphic backend settings: Jackson reads the existing "type" property to pick the
 * registered subclass, and visible=true keeps that value available to type().
 */
package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The settings of an archive backend; the "type" property names their kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public abstract class ArchiveBackendSettingsDTO {
    public abstract String type();

    /**
     * Where archives go, as an output path template.
     */
    public abstract String outputPath();
}
