/*
 * Adapts an Okta SDK group to RemoteGroup, reading id, name and description from the wrapped group
 * on every call, and turns it into a row of a backend test result. Equality and hashing use the
 * Okta group id alone.
 */
package org.zennoren.plugins.security.teams.sync.okta;

import com.okta.sdk.resource.group.Group;

import java.util.Map;
import java.util.Optional;

import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestGroupResult;

/**
 * An Okta group as a remote group.
 */
public class OktaGroup implements RemoteGroup {
    private final Group group;

    public OktaGroup(Group group) {
        this.group = group;
    }

    @Override
    public String id() {
        return group.getId();
    }

    @Override
    public String name() {
        return group.getProfile().getName();
    }

    @Override
    public String description() {
        // A missing description becomes an empty string, as in LDAPGroup.
        return Optional.ofNullable(group.getProfile().getDescription()).orElse("");
    }

    /**
     * With the group's stats embedded, the result carries its user count.
     */
    public TeamSyncBackendTestGroupResult toGroupTestResponse() {
        // The count is read only when the group came with embedded data whose "stats" entry is a
        // map; stats {usersCount: 12} give 12, and a missing step anywhere leaves the count null.
        final Optional<Object> usersCount = Optional.ofNullable(group.getEmbedded())
                .map(embedded -> embedded.get("stats"))
                .filter(Map.class::isInstance)
                .map(stats -> ((Map<?, ?>) stats).get("usersCount"));
        return TeamSyncBackendTestGroupResult.create(id(), name(), description(),
                usersCount.map(count -> ((Number) count).longValue()).orElse(null));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OktaGroup && id().equals(((OktaGroup) o).id());
    }

    @Override
    public int hashCode() {
        return id().hashCode();
    }
}
