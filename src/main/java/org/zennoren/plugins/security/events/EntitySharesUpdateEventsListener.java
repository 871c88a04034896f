/*
 * Declares an event listener class with no members or subscriptions.
 */
package org.zennoren.plugins.security.events;

public class EntitySharesUpdateEventsListener {
}
