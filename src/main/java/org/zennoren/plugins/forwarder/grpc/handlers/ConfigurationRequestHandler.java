/*
 * Answers a forwarder's configuration request. It finds the forwarder record for the sender node
 * id, or creates and saves one. It then loads the inputs of the record's input profile and the
 * input states requested for it. The response carries those inputs as JSON together with the
 * requested states. processConfiguration is the entry point and counts every call on either a
 * success meter or a failure meter. A new record triggers an audit event, and an existing one is
 * re-saved when the request reports a different non-blank hostname.
 */
package org.zennoren.plugins.forwarder.grpc.handlers;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.google.protobuf.util.Timestamps;

import de.huxhorn.sulky.ulid.ULID;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.forwarder.ConfigurationRequest;
import org.zennoren.forwarder.ConfigurationResponse;
import org.zennoren.forwarder.InputState;
import org.zennoren.forwarder.RemoteConfiguration;
import org.zennoren.plugins.forwarder.ForwarderInputFactory;
import org.zennoren.plugins.forwarder.db.DBForwarderInputService;
import org.zennoren.plugins.forwarder.db.DBForwarderInputStatesService;
import org.zennoren.plugins.forwarder.db.DBForwarderService;
import org.zennoren.plugins.forwarder.db.model.ForwarderDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderDtoFactory;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputDto;
import org.zennoren.plugins.forwarder.db.model.ForwarderInputStateDto;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.plugin.system.NodeId;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationRequestHandler {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationRequestHandler.class);

    private final ULID ulid;
    private final DBForwarderInputService dbForwarderInputService;
    private final DBForwarderService dbForwarderService;
    private final ObjectMapper objectMapper;
    private final AuditEventSender auditEventSender;
    private final NodeId nodeId;
    /**
     * Both meters are registered under names built from this class, one for successful calls and
     * one for failed calls.
     */
    private final Meter configurationRequests;
    private final Meter configurationRequestErrors;
    private final DBForwarderInputStatesService dbForwarderInputStatesService;

    @Inject
    public ConfigurationRequestHandler(ULID ulid,
                                       DBForwarderInputService dbForwarderInputService,
                                       DBForwarderService dbForwarderService,
                                       ObjectMapper objectMapper,
                                       AuditEventSender auditEventSender,
                                       NodeId nodeId,
                                       MetricRegistry metricRegistry,
                                       DBForwarderInputStatesService dbForwarderInputStatesService) {
        this.ulid = ulid;
        this.dbForwarderInputService = dbForwarderInputService;
        this.dbForwarderService = dbForwarderService;
        this.objectMapper = objectMapper;
        this.auditEventSender = auditEventSender;
        this.nodeId = nodeId;
        configurationRequests = metricRegistry.meter(MetricRegistry.name(getClass(), "successfulConfigurationRequests"));
        configurationRequestErrors = metricRegistry.meter(MetricRegistry.name(getClass(), "failedConfigurationRequests"));
        this.dbForwarderInputStatesService = dbForwarderInputStatesService;
    }

    /**
     * Any exception, checked or not, marks the error meter and is rethrown unchanged. Success is
     * marked only after process returns a response.
     */
    public ConfigurationResponse processConfiguration(ConfigurationRequest request) throws JsonProcessingException {
        try {
            ConfigurationResponse response = process(request);
            configurationRequests.mark();
            return response;
        } catch (Exception exception) {
            configurationRequestErrors.mark();
            throw exception;
        }
    }

    private ConfigurationResponse process(ConfigurationRequest request) throws JsonProcessingException {
        // Must run first, because the saved record supplies the id and input profile id that the
        // next two lookups use.
        ForwarderDto forwarderDto = getOrCreateForwarder(request);

        List<ForwarderInputDto> inputs = getForwarderInputs(forwarderDto);
        Map<String, InputState> requestedStates = getRequestedStates(forwarderDto);

        // Each stored input is converted with ForwarderInputFactory.createFromDto, in the order
        // the service returned them.
        RemoteConfiguration configuration = RemoteConfiguration.builder()
                .forwarderInputs(inputs.stream().map(ForwarderInputFactory::createFromDto).collect(Collectors.toList()))
                .build();

        // The response gets a fresh ULID and the current time in milliseconds, and it echoes the
        // request's timestamp back.
        ConfigurationResponse.Builder response = ConfigurationResponse.newBuilder()
                .setId(ulid.nextULID())
                .setTimestamp(Timestamps.fromMillis(DateTime.now().getMillis()))
                .setRequestTimestamp(request.getTimestamp());

        // The same JSON is encoded with the platform default charset and placed both in the
        // payload and in the input configuration.
        final String json = objectMapper.writeValueAsString(configuration);
        response.setPayload(ByteString.copyFrom(json, Charset.defaultCharset()));

        response.setInputConfiguration(
                ConfigurationResponse.InputConfiguration.newBuilder()
                        .setSerializedInputConfig(ByteString.copyFrom(json, Charset.defaultCharset()))
                        .putAllRequestedState(requestedStates)
                        .build()
        );

        return response.build();
    }

    /**
     * Only states with a requested state present are kept, keyed by input id. Each value is mapped
     * by enum name, so a name that InputState lacks throws IllegalArgumentException. Two states
     * for the same input id make Collectors.toMap throw IllegalStateException.
     */
    private Map<String, InputState> getRequestedStates(ForwarderDto forwarderDto) {
        return dbForwarderInputStatesService.getAllForForwarder(forwarderDto.id())
                .stream()
                .filter(forwarderInputState -> forwarderInputState.requestedState().isPresent())
                .collect(Collectors.toMap(
                        ForwarderInputStateDto::inputId,
                        forwarderInputState -> InputState.valueOf(forwarderInputState.requestedState().get().name())
                ));
    }

    /**
     * Without an input profile the result is an empty list. With one, every input of that profile
     * is kept, because the predicate always returns true.
     */
    private List<ForwarderInputDto> getForwarderInputs(ForwarderDto forwarderDto) {
        Optional<String> inputProfileIdOptional = forwarderDto.inputProfileId();
        List<ForwarderInputDto> inputs = new ArrayList<>();
        if (inputProfileIdOptional.isPresent()) {
            inputs = dbForwarderInputService.allForInputProfile(inputProfileIdOptional.get(), inputDto -> true);
        }
        LOG.debug("[{}] forwarder inputs found.", inputs.size());
        return inputs;
    }

    /**
     * On the existing-record path, the record read from the database is returned as is, even when
     * a hostname update was saved, so its hostname is the older value.
     */
    private ForwarderDto getOrCreateForwarder(ConfigurationRequest request) {
        Optional<ForwarderDto> optionalForwarder = dbForwarderService.getForNodeId(request.getSenderId());
        ForwarderDto forwarderDto;
        if (optionalForwarder.isPresent()) {
            forwarderDto = optionalForwarder.get();
            updateForwarderHostnameIfChanged(request, forwarderDto);
        } else {
            // save's return value is used so that the record has an id for the audit event and the
            // later lookups.
            forwarderDto = dbForwarderService.save(ForwarderDtoFactory.create(request));
            sendCreationAudit(forwarderDto);
            LOG.info("Created Forwarder with id [{}].", request.getSenderId());
        }
        return forwarderDto;
    }

    /**
     * requireNonNull throws if the saved record still has no id.
     */
    private void sendCreationAudit(ForwarderDto forwarderDto) {
        final var context = ImmutableMap.<String, Object>of(
                "id", Objects.requireNonNull(forwarderDto.id()),
                "title", forwarderDto.title()
        );
        auditEventSender.success(AuditActor.system(nodeId), "forwarder:forwarder:create", context);
    }

    /**
     * A request hostname that is blank or equal to the stored one causes no write, so a stored
     * hostname is never cleared here. For example, stored "h1" with request "h2" saves "h2", while
     * request "" leaves "h1".
     */
    private void updateForwarderHostnameIfChanged(ConfigurationRequest request, ForwarderDto forwarderDto) {
        final String existingHostName = forwarderDto.hostname().orElse(null);
        if (StringUtils.isNotBlank(request.getHostname()) && !request.getHostname().equals(existingHostName)) {
            ForwarderDto updatedDto = forwarderDto.toBuilder()
                    .hostname(Optional.of(request.getHostname()))
                    .build();
            dbForwarderService.save(updatedDto);
        }
    }
}
