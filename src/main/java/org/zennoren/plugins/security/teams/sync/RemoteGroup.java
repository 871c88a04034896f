/*
 * Exposes the id, name and description a team is made from.
 */
package org.zennoren.plugins.security.teams.sync;

/**
 * A group of an auth service backend's directory that a team is made from.
 */
public interface RemoteGroup {
    String id();

    String name();

    String description();
}
