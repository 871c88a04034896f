/*
 * Exposes the runtime states of inputs on forwarders and records requests to start or stop those
 * inputs. Reads depend on connectivity: the per-forwarder reads require the forwarder to exist and
 * return an empty list when the context service reports it disconnected. The global read drops any
 * state whose forwarder is unknown or disconnected. Start and stop share one path, which checks
 * that a state record exists for the input on that forwarder and then passes a change request to
 * the database state service.
 */
package org.zennoren.plugins.forwarder.rest.service.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.NotFoundException;

import org.zennoren.plugins.forwarder.ForwarderContextService;
import org.zennoren.plugins.forwarder.db.DBForwarderInputStatesService;
import org.zennoren.plugins.forwarder.db.DBForwarderService;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateChangeRequestDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateDto;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputStatesService;
import org.graylog2.plugin.IOState;

/**
 * Service class to handle forwarder input states
 */
public class ForwarderInputStatesServiceImpl implements ForwarderInputStatesService {
    /**
     * Holds the stored input states and also receives the state change requests.
     */
    private final DBForwarderInputStatesService dbForwarderInputStatesService;
    private final DBForwarderService dbForwarderService;
    /**
     * Decides whether a forwarder counts as connected; the read methods hide stored states of
     * forwarders it reports as disconnected.
     */
    private final ForwarderContextService forwarderContextService;

    @Inject
    public ForwarderInputStatesServiceImpl(
            DBForwarderInputStatesService dbForwarderInputStatesService,
            DBForwarderService dbForwarderService,
            ForwarderContextService forwarderContextService) {
        this.dbForwarderInputStatesService = dbForwarderInputStatesService;
        this.dbForwarderService = dbForwarderService;
        this.forwarderContextService = forwarderContextService;
    }

    @Override
    public List<ForwarderInputStateDto> getAllForForwarder(String forwarderId) {
        // An unknown forwarder throws NotFoundException inside this check, while a known but
        // disconnected one yields an empty list, so callers can tell the two cases apart.
        if (forwarderIsDisconnected(forwarderId)) {
            return Collections.emptyList();
        }

        return dbForwarderInputStatesService.getAllForForwarder(forwarderId);
    }

    @Override
    public List<ForwarderInputStateDto> get(String forwarderId, String inputId) {
        if (forwarderIsDisconnected(forwarderId)) {
            return Collections.emptyList();
        }
        // The database service takes inputId first and forwarderId second, the reverse of this
        // method's parameters.
        final Optional<ForwarderInputStateDto> state = dbForwarderInputStatesService.get(inputId, forwarderId);
        // Turns the optional state into a list of zero or one elements, so this method has the
        // same list shape as getAllForForwarder.
        return state.map(Arrays::asList).orElse(Collections.emptyList());
    }

    @Override
    public List<ForwarderInputStateDto> getAll() {
        // Unlike the per-forwarder reads, this never throws for an unknown forwarder; a state
        // whose forwarder id has no record is dropped just like one whose forwarder is
        // disconnected.
        final List<ForwarderInputStateDto> states = dbForwarderInputStatesService.getAll();
        return states
                .stream()
                .filter(s -> dbForwarderService.get(s.forwarderId())
                        .map(forwarderContextService::isConnected)
                        .orElse(false))
                .collect(Collectors.toList());
    }

    /**
     * start a {@code org.graylog2.plugin.inputs.MessageInput} on a Forwarder.
     *
     * @param forwarderId Forwarder identifier
     * @param inputId     MessageInput identifier
     */
    @Override
    public void startInput(String forwarderId, String inputId) {
        // Start is expressed as a request for the RUNNING state.
        handleStateChangeRequest(forwarderId, inputId, IOState.Type.RUNNING);
    }

    /**
     * stop a {@code org.graylog2.plugin.inputs.MessageInput} on a Forwarder.
     *
     * @param forwarderId Forwarder identifier
     * @param inputId     MessageInput identifier
     */
    @Override
    public void stopInput(String forwarderId, String inputId) {
        // Stop is expressed as a request for the STOPPED state.
        handleStateChangeRequest(forwarderId, inputId, IOState.Type.STOPPED);
    }

    /**
     * Handles state change requests for inputs. Checks that a state exists for the input on the
     * Forwarder and passes a {@code ForwarderInputStateChangeRequestDto} on to the database service.
     *
     * @param forwarderId    Forwarder identifier
     * @param inputId        MessageInput identifier
     * @param requestedState the state we need to change to
     */
    private void handleStateChangeRequest(String forwarderId, String inputId, IOState.Type requestedState) {
        // The fetched state is discarded; only its absence matters, and an input with no state on
        // this forwarder becomes a NotFoundException. This path does not consult connectivity.
        dbForwarderInputStatesService.get(inputId, forwarderId).orElseThrow(
                () -> new NotFoundException("No input state found for Input [" + inputId + "] on Forwarder [" + forwarderId + "].")
        );

        // The request carries only the forwarder, the input and the target state; the current
        // state is not included.
        final ForwarderInputStateChangeRequestDto inputStateChangeRequestDto =
                ForwarderInputStateChangeRequestDto.builder()
                        .forwarderId(forwarderId)
                        .inputId(inputId)
                        .requestedState(requestedState)
                        .build();

        this.dbForwarderInputStatesService.handleStateChangeRequest(inputStateChangeRequestDto);
    }

    /**
     * Throws NotFoundException when no forwarder has this id, so a missing forwarder is never
     * treated as merely disconnected.
     */
    private boolean forwarderIsDisconnected(String forwarderId) {
        final ForwarderDto forwarder = dbForwarderService.get(forwarderId).orElseThrow(
                () -> new NotFoundException("Could not find Forwarder " + forwarderId)
        );

        return !forwarderContextService.isConnected(forwarder);
    }
}
