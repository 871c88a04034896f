/*
 * Exercises forwarder management against one shared Host. Configuration requests go over a
 * plaintext gRPC channel to the host's ForwarderGrpcServer, while the REST-layer services and
 * their DB services come straight from the injector. Helpers create input profiles, forwarders and
 * STOPPED input-state records, so each test can set up what the services read. Connection status
 * follows lastSeenAt: saving a forwarder with lastSeenAt an hour old makes it count as
 * disconnected, and the state services then hide its states. All tests share one database, so each
 * uses its own node ids.
 */
package org.zennoren.plugins.forwarder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.google.protobuf.util.Timestamps;

import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.graylog2.audit.AuditEventSender;
import org.graylog2.bootstrap.Host;
import org.graylog2.plugin.IOState;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zennoren.forwarder.ConfigurationRequest;
import org.zennoren.forwarder.ConfigurationResponse;
import org.zennoren.forwarder.ForwarderConfigurationServiceGrpc;
import org.zennoren.forwarder.InputState;
import org.zennoren.plugins.forwarder.db.DBForwarderInputProfileService;
import org.zennoren.plugins.forwarder.db.DBForwarderInputStatesService;
import org.zennoren.plugins.forwarder.db.DBForwarderService;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputProfileDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateDto;
import org.zennoren.plugins.forwarder.grpc.ForwarderGrpcServer;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderInputRequest;
import org.zennoren.plugins.forwarder.rest.requests.CreateForwarderRequest;
import org.zennoren.plugins.forwarder.rest.requests.UpdateForwarderInputRequest;
import org.zennoren.plugins.forwarder.rest.requests.UpdateForwarderRequest;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputService;
import org.zennoren.plugins.forwarder.rest.service.ForwarderInputStatesService;
import org.zennoren.plugins.forwarder.rest.service.ForwarderService;

class ForwarderTest {
    /**
     * An id that no saved record has, so every lookup, update or delete with it is expected to
     * raise NotFoundException.
     */
    private static final String UNKNOWN_ID = "0123456789abcdef01234567";

    private static Host host;
    private static Injector injector;
    private static ManagedChannel channel;

    @BeforeAll
    static void start() {
        // Port 0 lets the OS pick the gRPC port; the real port is read back from the server below.
        host = Host.start(Map.of("forwarder_grpc_port", "0"));
        injector = host.injector();
        // The channel connects without TLS to whatever port the server actually bound.
        channel = NettyChannelBuilder.forAddress("127.0.0.1", injector.getInstance(ForwarderGrpcServer.class).getPort())
                .usePlaintext().build();
    }

    @AfterAll
    static void stop() {
        // Closes the channel first, so no calls are still in flight when the host stops the
        // server.
        channel.shutdownNow();
        host.close();
    }

    /**
     * Uses a blocking stub, so server errors come back as StatusRuntimeException. The fixed
     * timestamp of 1000 ms lets tests check that the response echoes it.
     */
    private static ConfigurationResponse requestConfiguration(String senderId, String hostname) {
        return ForwarderConfigurationServiceGrpc.newBlockingStub(channel).requestConfiguration(ConfigurationRequest.newBuilder()
                .setSenderId(senderId).setHostname(hostname).setTimestamp(Timestamps.fromMillis(1000)).build());
    }

    private static String newInputProfile() {
        // Only the generated id is returned, since callers just link forwarders and inputs to the
        // profile.
        return injector.getInstance(DBForwarderInputProfileService.class).save(ForwarderInputProfileDto.builder().title("profile").build()).id();
    }

    private static ForwarderDto newForwarder(String nodeId, Optional<String> inputProfileId) {
        // Creates the forwarder through ForwarderService rather than the DB layer, so its checks
        // apply: a duplicate node id gives BadRequestException and an unknown profile gives
        // NotFoundException. The title is "Forwarder <nodeId>", with no description and hostname
        // host-a.
        return injector.getInstance(ForwarderService.class).create(CreateForwarderRequest.create(
                "Forwarder " + nodeId, Optional.empty(), nodeId, Optional.of("host-a"), inputProfileId));
    }

    private static ForwarderInputStateDto newState(String forwarderId, String inputId) {
        // Written directly through the DB service, bypassing the REST-layer checks. The state is
        // STOPPED with no requested state, so a later start or stop call is the only source of a
        // requested state.
        return injector.getInstance(DBForwarderInputStatesService.class)
                .save(ForwarderInputStateDto.builder().forwarderId(forwarderId).inputId(inputId)
                        .state(IOState.Type.STOPPED).requestedState(Optional.empty()).build());
    }

    @Test
    void configurationRequestRegistersSenderAndReturnsItsInputsAndRequestedStates() {
        // The first request from an unknown sender registers it with the title "Forwarder
        // [new-sender]" and records a success audit event. The response echoes the 1000 ms request
        // timestamp and carries an empty forwarder_inputs list.
        final ConfigurationResponse first = requestConfiguration("new-sender", "host-a");
        final DBForwarderService dbForwarders = injector.getInstance(DBForwarderService.class);
        final ForwarderDto registered = dbForwarders.getForNodeId("new-sender").orElseThrow();
        assertEquals("Forwarder [new-sender]", registered.title());
        assertTrue(injector.getInstance(AuditEventSender.class).events().contains("success forwarder:forwarder:create"));
        assertEquals(1000, Timestamps.toMillis(first.getRequestTimestamp()));
        assertEquals("{\"forwarder_inputs\":[]}", first.getPayload().toStringUtf8());

        // A later request from the same sender with another hostname updates the stored hostname
        // instead of registering it again.
        requestConfiguration("new-sender", "host-b");
        assertEquals(Optional.of("host-b"), dbForwarders.getForNodeId("new-sender").orElseThrow().hostname());

        final String profileId = newInputProfile();
        // Builds the full chain the configuration reply reads: a profile, a syslog input with port
        // 514 in it, a forwarder linked to the profile, a state record, and a start request that
        // sets the requested state to RUNNING.
        final ForwarderInputDto input = injector.getInstance(ForwarderInputService.class)
                .create(profileId, CreateForwarderInputRequest.create("syslog", "syslog-udp", Map.of("port", 514)));
        final ForwarderDto withProfile = newForwarder("profiled-sender", Optional.of(profileId));
        newState(withProfile.id(), input.id());
        injector.getInstance(ForwarderInputStatesService.class).startInput(withProfile.id(), input.id());

        final ConfigurationResponse response = requestConfiguration("profiled-sender", "host-a");
        final String json = response.getInputConfiguration().getSerializedInputConfig().toStringUtf8();
        // The serialized input config must name the input's id and carry its port configuration.
        assertTrue(json.contains("\"id\":\"" + input.id() + "\"") && json.contains("\"port\":514"), json);
        assertEquals(Map.of(input.id(), InputState.RUNNING), response.getInputConfiguration().getRequestedStateMap());

        // A blank sender id is rejected with INVALID_ARGUMENT rather than registered.
        final StatusRuntimeException blank = assertThrows(StatusRuntimeException.class, () -> requestConfiguration(" ", "host-a"));
        assertEquals(Status.Code.INVALID_ARGUMENT, blank.getStatus().getCode());
    }

    @Test
    void forwardersAreCreatedListedUpdatedAndDeleted() {
        final ForwarderService forwarders = injector.getInstance(ForwarderService.class);
        final ForwarderDto created = newForwarder("crud-node", Optional.empty());
        // A freshly created forwarder counts as connected in the returned context.
        assertEquals(Map.of("forwarder", Map.of(created.id(), Map.of("is_connected", true))),
                forwarders.get(created.id()).context());

        final DBForwarderService dbForwarders = injector.getInstance(DBForwarderService.class);
        // Moving lastSeenAt an hour back makes this forwarder count as disconnected.
        final ForwarderDto stale = dbForwarders.save(newForwarder("stale-node", Optional.empty()).toBuilder()
                .lastSeenAt(DateTime.now().minusHours(1)).build());
        // The "crud" query narrows the connected listing to the created forwarder; with an empty
        // query, the "disconnected" filter is expected to return only the stale one.
        assertEquals(List.of(created), forwarders.findPaginatedWithState("crud", 1, 10, "asc", "title", f -> true, "connected").entities());
        assertEquals(List.of(stale), forwarders.findPaginatedWithState("", 1, 10, "asc", "title", f -> true, "disconnected").entities());
        // A page size of 1 caps the result to one entity even though several forwarders exist.
        assertEquals(1, forwarders.findPaginated("", 1, 1, "desc", "title", f -> true).entities().size());

        assertThrows(BadRequestException.class, () -> newForwarder("crud-node", Optional.empty()));
        assertThrows(NotFoundException.class, () -> newForwarder("other-node", Optional.of(UNKNOWN_ID)));

        final String profileId = newInputProfile();
        // The update replaces title, description, hostname and profile at once; the profile change
        // must be visible through get().
        final ForwarderDto updated = forwarders.update(created.id(), UpdateForwarderRequest.create(
                "renamed", Optional.of("described"), Optional.of("host-c"), Optional.of(profileId)));
        assertEquals(Optional.of(profileId), forwarders.get(created.id()).forwarder().inputProfileId());
        assertEquals("renamed", updated.title());
        assertThrows(NotFoundException.class, () -> forwarders.update(created.id(), UpdateForwarderRequest.create(
                "renamed", Optional.empty(), Optional.empty(), Optional.of(UNKNOWN_ID))));
        assertThrows(NotFoundException.class, () -> forwarders.get(UNKNOWN_ID));

        // A state record is added so the check below shows that deleting a forwarder also removes
        // its input states.
        newState(created.id(), "some-input");
        forwarders.delete(created.id());
        assertEquals(List.of(), injector.getInstance(DBForwarderInputStatesService.class).getAllForForwarder(created.id()));
        // A second delete of the same id must fail as not found.
        assertThrows(NotFoundException.class, () -> forwarders.delete(created.id()));
    }

    @Test
    void inputsOfAProfileAreCreatedListedUpdatedAndDeleted() {
        final ForwarderInputService inputs = injector.getInstance(ForwarderInputService.class);
        final String profileId = newInputProfile();
        final ForwarderInputDto created = inputs.create(profileId, CreateForwarderInputRequest.create("beats", "beats", Map.of("port", 5044)));
        inputs.create(profileId, CreateForwarderInputRequest.create("gelf", "gelf-tcp", Map.of()));
        // New inputs start at version 1; each update increases it by one.
        assertEquals(1, created.version());

        // The query "BEA" matches the title "beats", so the title search ignores case, and it
        // leaves out the gelf input.
        assertEquals(List.of(created), inputs.findPaginatedForInputProfile(profileId, "BEA", 1, 10, i -> true, i -> i).entities());
        assertEquals(2, inputs.findPaginatedForInputProfile(profileId, "", 1, 10, i -> true, i -> i).total());

        // The update request carries a title and configuration but no type, so the type stays
        // "beats" while the port changes to 5045.
        final ForwarderInputDto updated = inputs.update(profileId, created.id(), UpdateForwarderInputRequest.create("beats 2", Map.of("port", 5045)));
        assertEquals(2, updated.version());
        assertEquals("beats", inputs.get(profileId, created.id()).type());
        assertEquals(Map.of("port", 5045), inputs.get(profileId, created.id()).configuration());

        inputs.delete(profileId, created.id());
        assertThrows(NotFoundException.class, () -> inputs.get(profileId, created.id()));
        assertThrows(NotFoundException.class, () -> inputs.delete(profileId, created.id()));
        // Creating an input in an unknown profile fails as not found.
        assertThrows(NotFoundException.class, () -> inputs.create(UNKNOWN_ID, CreateForwarderInputRequest.create("x", "x", Map.of())));
    }

    @Test
    void inputStateRequestsAreStoredAndDisconnectedForwardersHaveNoStates() {
        final ForwarderInputStatesService states = injector.getInstance(ForwarderInputStatesService.class);
        final ForwarderDto forwarder = newForwarder("state-node", Optional.empty());
        newState(forwarder.id(), "input-1");

        // stopInput only records the requested state; the stored state itself stays as written by
        // newState.
        states.stopInput(forwarder.id(), "input-1");
        assertEquals(Optional.of(IOState.Type.STOPPED), states.get(forwarder.id(), "input-1").get(0).requestedState());
        assertEquals(1, states.getAllForForwarder(forwarder.id()).size());
        // Starting an input that has no state record for this forwarder, or listing states for an
        // unknown forwarder, fails as not found.
        assertThrows(NotFoundException.class, () -> states.startInput(forwarder.id(), "input-2"));
        assertThrows(NotFoundException.class, () -> states.getAllForForwarder(UNKNOWN_ID));

        // This forwarder was last seen an hour ago. Its state record exists, yet get,
        // getAllForForwarder and getAll all leave it out, while the connected forwarder's state
        // still appears.
        final ForwarderDto gone = injector.getInstance(DBForwarderService.class).save(newForwarder("gone-node", Optional.empty())
                .toBuilder().lastSeenAt(DateTime.now().minusHours(1)).build());
        newState(gone.id(), "input-1");
        assertEquals(List.of(), states.getAllForForwarder(gone.id()));
        assertEquals(List.of(), states.get(gone.id(), "input-1"));
        assertTrue(states.getAll().stream().noneMatch(s -> s.forwarderId().equals(gone.id())));
        assertTrue(states.getAll().stream().anyMatch(s -> s.forwarderId().equals(forwarder.id())));
    }
}
