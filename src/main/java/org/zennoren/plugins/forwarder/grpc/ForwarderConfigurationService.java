/*
 * gRPC endpoint for forwarders' configuration requests: each request goes to
 * ConfigurationRequestHandler, and only when that succeeds is the sender's last-seen time updated,
 * before the reply is sent. Failures become gRPC errors instead of replies: an
 * IllegalArgumentException maps to INVALID_ARGUMENT, anything else is logged and maps to INTERNAL.
 * Each call ends its stream exactly once, with either an error or one response followed by
 * completion.
 */
package org.zennoren.plugins.forwarder.grpc;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.forwarder.ConfigurationRequest;
import org.zennoren.forwarder.ConfigurationResponse;
import org.zennoren.forwarder.ForwarderConfigurationServiceGrpc;
import org.zennoren.plugins.forwarder.db.DBForwarderService;
import org.zennoren.plugins.forwarder.grpc.handlers.ConfigurationRequestHandler;

/**
 * Answers the forwarders' configuration requests and records each sender's contact.
 */
public class ForwarderConfigurationService extends ForwarderConfigurationServiceGrpc.ForwarderConfigurationServiceImplBase {
    private static final Logger LOG = LoggerFactory.getLogger(ForwarderConfigurationService.class);

    private final ConfigurationRequestHandler configurationRequestHandler;
    private final DBForwarderService dbForwarderService;

    @Inject
    public ForwarderConfigurationService(ConfigurationRequestHandler configurationRequestHandler, DBForwarderService dbForwarderService) {
        this.configurationRequestHandler = configurationRequestHandler;
        this.dbForwarderService = dbForwarderService;
    }

    @Override
    public void requestConfiguration(ConfigurationRequest request, StreamObserver<ConfigurationResponse> responseObserver) {
        final ConfigurationResponse response;
        try {
            response = configurationRequestHandler.processConfiguration(request);
            // Runs after the handler, so a rejected request does not count as contact; a failure
            // here still turns the call into an error although a response was built.
            dbForwarderService.updateLastSeen(request.getSenderId());
        } catch (IllegalArgumentException e) {
            // Invalid input is not logged; the exception message becomes the status description
            // sent to the forwarder.
            responseObserver.onError(Status.INVALID_ARGUMENT.withDescription(e.getMessage()).asRuntimeException());
            return;
        } catch (Exception e) {
            LOG.error("Unable to answer the configuration request of forwarder [{}]", request.getSenderId(), e);
            responseObserver.onError(Status.INTERNAL.withDescription(e.getMessage()).asRuntimeException());
            return;
        }
        // Outside the try, so a failure in onNext or onCompleted is not followed by onError after
        // a response has already gone out.
        responseObserver.onNext(response);
        responseObserver.onCompleted();
    }
}
