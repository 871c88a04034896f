/*
 * Makes Jackson choose the concrete settings subclass from the JSON "type" property and still pass
 * that property on to it.
 */
package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The settings of a team sync backend; the "type" property names its kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public abstract class TeamSyncBackendConfig {
    public abstract String type();
}
