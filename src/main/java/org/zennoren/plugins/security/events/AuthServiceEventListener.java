/*
 * Reacts to the deletion of an auth service backend by removing that backend's team sync settings.
 */
package org.zennoren.plugins.security.events;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.inject.Inject;

import org.zennoren.plugins.security.teams.sync.DBTeamSyncBackendService;
import org.zennoren.security.events.AuthServiceBackendDeletedEvent;

/**
 * A deleted auth service backend loses its team sync settings.
 */
public class AuthServiceEventListener {
    private final DBTeamSyncBackendService teamSyncBackendService;

    @Inject
    public AuthServiceEventListener(EventBus eventBus, DBTeamSyncBackendService teamSyncBackendService) {
        this.teamSyncBackendService = teamSyncBackendService;
        // Registration makes Guava's EventBus call the @Subscribe method for each posted
        // AuthServiceBackendDeletedEvent; without it nothing is delivered.
        eventBus.register(this);
    }

    @Subscribe
    public void handleAuthServiceBackendDeleted(AuthServiceBackendDeletedEvent event) {
        // The count of removed settings is ignored, so a backend that never had team sync settings
        // passes without error.
        teamSyncBackendService.deleteByAuthServiceBackendId(event.authServiceId());
    }
}
