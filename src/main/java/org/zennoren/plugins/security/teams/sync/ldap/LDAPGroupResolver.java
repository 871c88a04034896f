/*
 * Runs group searches against the directory of an LDAP login backend; every public call opens a
 * connection through the connector, searches and closes it. allGroups searches with the group
 * search pattern alone; groupsForUser first finds the user under the backend's user search base,
 * then narrows the same search to groups whose member attribute holds that user's DN. Both turn
 * result entries into LDAPGroup values collected into a set, so duplicate entries collapse by DN.
 */
package org.zennoren.plugins.security.teams.sync.ldap;

import com.google.inject.assistedinject.Assisted;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.security.authservice.ProvisionException;
import org.zennoren.security.authservice.backend.LDAPAuthServiceBackendConfig;

/**
 * Finds the groups of a directory: all groups under the group search base that match the group
 * search pattern, and those among them whose members include a user.
 */
public class LDAPGroupResolver {
    private final EnterpriseUnboundLDAPConnector connector;
    private final LDAPAuthServiceBackendConfig connection;
    private final String groupSearchBase;
    private final String groupSearchPattern;
    private final String groupNameAttribute;

    public interface Factory {
        LDAPGroupResolver create(LDAPAuthServiceBackendConfig connection,
                                 @Assisted("groupSearchBase") String groupSearchBase,
                                 @Assisted("groupSearchPattern") String groupSearchPattern,
                                 @Assisted("groupNameAttribute") String groupNameAttribute);
    }

    @Inject
    public LDAPGroupResolver(EnterpriseUnboundLDAPConnector connector,
                             @Assisted LDAPAuthServiceBackendConfig connection,
                             @Assisted("groupSearchBase") String groupSearchBase,
                             @Assisted("groupSearchPattern") String groupSearchPattern,
                             @Assisted("groupNameAttribute") String groupNameAttribute) {
        this.connector = connector;
        this.connection = connection;
        this.groupSearchBase = groupSearchBase;
        this.groupSearchPattern = groupSearchPattern;
        this.groupNameAttribute = groupNameAttribute;
    }

    public Set<LDAPGroup> allGroups() throws LDAPException {
        try (LDAPConnection ldap = connector.connect(connection)) {
            // Filter.create parses the pattern and throws LDAPException if it isn't a valid
            // filter, so a bad pattern fails before any search is sent.
            return searchGroups(ldap, Filter.create(groupSearchPattern));
        }
    }

    /**
     * The groups whose "member" holds the DN of the user that the filter finds under the user
     * search base; no such user is a ProvisionException.
     */
    public Set<LDAPGroup> groupsForUser(Filter userFilter) throws LDAPException, ProvisionException {
        try (LDAPConnection ldap = connector.connect(connection)) {
            // searchForEntry returns null when nothing matches and throws LDAPException when more
            // than one entry matches, so the user filter has to pick exactly one entry.
            final SearchResultEntry user = ldap.searchForEntry(connection.userSearchBase(), SearchScope.SUB, userFilter);
            if (user == null) {
                throw new ProvisionException("Couldn't find user for " + userFilter + " under " + connection.userSearchBase());
            }
            // For the pattern (objectClass=group) and the user DN cn=u1,ou=people this searches
            // (&(objectClass=group)(member=cn=u1,ou=people)).
            return searchGroups(ldap, Filter.createANDFilter(Filter.create(groupSearchPattern), Filter.createEqualityFilter("member", user.getDN())));
        }
    }

    private Set<LDAPGroup> searchGroups(LDAPConnection ldap, Filter filter) throws LDAPException {
        // Only the name attribute and description are requested; the DN comes with every entry
        // anyway.
        final List<SearchResultEntry> entries = ldap.search(groupSearchBase, SearchScope.SUB, filter, groupNameAttribute, "description").getSearchEntries();
        return entries.stream()
                .map(entry -> new LDAPGroup(entry.getDN(), entry.getAttributeValue(groupNameAttribute), entry.getAttributeValue("description")))
                .collect(Collectors.toSet());
    }

    /**
     * A directory group, known by its DN.
     */
    public static class LDAPGroup implements RemoteGroup {
        private final String dn;
        private final String name;
        private final String description;

        /**
         * getAttributeValue gives null for a missing attribute, so defaults fill in: an entry
         * cn=admins,ou=groups without the name attribute is named cn=admins,ou=groups, and a
         * missing description becomes an empty string.
         */
        LDAPGroup(String dn, String name, String description) {
            this.dn = dn;
            this.name = name == null ? dn : name;
            this.description = description == null ? "" : description;
        }

        @Override
        public String id() {
            return dn;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String description() {
            return description;
        }

        @Override
        public boolean equals(Object o) {
            // Only the DN counts, compared as exact strings: DNs differing only in letter case are
            // different groups, and name and description are ignored.
            return o instanceof LDAPGroup && dn.equals(((LDAPGroup) o).dn);
        }

        @Override
        public int hashCode() {
            return dn.hashCode();
        }
    }
}
