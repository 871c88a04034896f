/*
 * Removes a deleted user from every team's member list. The constructor registers with the
 * EventBus, so handleUserDeleted runs for each posted UserDeletedEvent.
 */
package org.zennoren.plugins.security.events;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.inject.Inject;

import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.security.events.UserDeletedEvent;

/**
 * A deleted user leaves all teams.
 */
public class UserEventsListener {
    private final TeamsService teamsService;

    @Inject
    public UserEventsListener(EventBus eventBus, TeamsService teamsService) {
        this.teamsService = teamsService;
        eventBus.register(this);
    }

    @Subscribe
    public void handleUserDeleted(UserDeletedEvent event) {
        teamsService.removeUserFromAllTeams(event.userName());
    }
}
