/*
 * Contract for reading per-forwarder input states and asking a forwarder to start or stop an
 * input. Lookups return lists, even for a single forwarder and input pair.
 */
package org.zennoren.plugins.forwarder.rest.service;

import java.util.List;

import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateDto;

public interface ForwarderInputStatesService {
    List<ForwarderInputStateDto> getAllForForwarder(String forwarderId);

    List<ForwarderInputStateDto> get(String forwarderId, String inputId);

    List<ForwarderInputStateDto> getAll();

    void startInput(String forwarderId, String inputId);

    void stopInput(String forwarderId, String inputId);
}
