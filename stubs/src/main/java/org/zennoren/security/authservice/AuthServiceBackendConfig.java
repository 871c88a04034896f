// Stand-in for the host's AuthServiceBackendConfig: the settings of a login backend, by type.
package org.zennoren.security.authservice;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface AuthServiceBackendConfig {
    @JsonProperty("type")
    String type();
}
