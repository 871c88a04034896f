/*
 * Holds the LDAP group search settings of a team sync backend as an immutable AutoValue that
 * Jackson builds through create. No "type" value from input reaches the creator, so every instance
 * carries TYPE_NAME, which is how the config is told apart from the Active Directory and Okta
 * ones.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.security.teams.sync.TeamSyncBackendConfig;

/**
 * LDAP team sync settings: where the groups are, how to find them and which attribute names them.
 */
@AutoValue
public abstract class LDAPTeamSyncBackendConfig extends TeamSyncBackendConfig {
    /**
     * Stamped into type() by create and serialized as the "type" property.
     */
    public static final String TYPE_NAME = "ldap";

    @Override
    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("group_search_base")
    public abstract String groupSearchBase();

    @JsonProperty("group_search_pattern")
    public abstract String groupSearchPattern();

    @JsonProperty("group_name_attribute")
    public abstract String groupNameAttribute();

    @JsonCreator
    public static LDAPTeamSyncBackendConfig create(@JsonProperty("group_search_base") String groupSearchBase,
                                                 @JsonProperty("group_search_pattern") String groupSearchPattern,
                                                 @JsonProperty("group_name_attribute") String groupNameAttribute) {
        return new AutoValue_LDAPTeamSyncBackendConfig(TYPE_NAME, groupSearchBase, groupSearchPattern, groupNameAttribute);
    }
}
