// Stand-in for the host's RestResource: the base class of REST resources.
package org.graylog2.shared.rest.resources;

/**
 * Empty in this stub, while the host's RestResource gives resources the current subject and
 * permission checks.
 */
public abstract class RestResource {
}
