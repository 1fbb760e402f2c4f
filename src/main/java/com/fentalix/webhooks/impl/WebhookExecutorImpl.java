package com.fentalix.webhooks.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fentalix.catalog.api.PaginatedSearchResults;
import com.fentalix.catalog.config.CatalogConfigProvider;
import com.fentalix.exception.MobiException;
import com.fentalix.jaas.api.engines.EngineManager;
import com.fentalix.jaas.api.ontologies.usermanagement.User;
import com.fentalix.ontologies.provo.Activity;
import com.fentalix.ontologies.provo.Entity;
import com.fentalix.ontologies.provo.EntityFactory;
import com.fentalix.prov.api.ProvOntologyLoader;
import com.fentalix.prov.api.ProvenanceService;
import com.fentalix.prov.api.builder.ActivityConfig;
import com.fentalix.repository.api.OsgiRepository;
import com.fentalix.security.policy.api.PDP;
import com.fentalix.security.policy.api.Request;
import com.fentalix.webhooks.api.WebhookConfigurationService;
import com.fentalix.webhooks.api.WebhookExecutor;
import com.fentalix.webhooks.api.WebhookExecutorConfig;
import com.fentalix.webhooks.api.ontology.webhooks.ConnectionAttempt;
import com.fentalix.webhooks.api.ontology.webhooks.ConnectionAttemptFactory;
import com.fentalix.webhooks.api.ontology.webhooks.Header;
import com.fentalix.webhooks.api.ontology.webhooks.HeaderFactory;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookCallback;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookCallbackFactory;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookConfiguration;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookExecutionActivity;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookExecutionActivityFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.ValidatingValueFactory;
import org.eclipse.rdf4j.model.vocabulary.DCTERMS;
import org.eclipse.rdf4j.model.vocabulary.PROV;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
        immediate = true,
        service = {WebhookExecutor.class, EventHandler.class},
        property = {
                EventConstants.EVENT_TOPIC + "=com/fentalix/*"
        }
)
@Designate(ocd = WebhookExecutorConfig.class)
public class WebhookExecutorImpl implements WebhookExecutor, EventHandler {

    // This factory rejects malformed IRIs instead of creating them, which makes the target URL
    // check in startWebhookActivity throw.
    private static final ValueFactory VF = new ValidatingValueFactory();
    private static final Logger LOG = LoggerFactory.getLogger(WebhookExecutorImpl.class);

    private static final String WEBHOOK_NAMESPACE = "https://mobi.solutions/webhooks/";
    private static final String RECORD_BINDING = "record";
    private static final String ACTIVITY_BINDING = "activity";
    private static final String GET_EXECUTIONS_QUERY;
    private static final String GET_EXECUTION_MODEL_QUERY;

    static {
        // Both queries are read once at class load; a missing resource file fails the
        // requireNonNull check and the class cannot initialize.
        try {
            GET_EXECUTIONS_QUERY = IOUtils.toString(Objects.requireNonNull(WebhookExecutorImpl.class.
                    getResourceAsStream("/get-webhook-executions.rq")), StandardCharsets.UTF_8);
            GET_EXECUTION_MODEL_QUERY = IOUtils.toString(Objects.requireNonNull(WebhookExecutorImpl.class.
                    getResourceAsStream("/get-webhook-execution-model.rq")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new MobiException(e);
        }
    }

    private record PendingWebhookRequest(Resource recordIri,WebhookConfiguration config, Event event) {}

    private record ExecutingWebhook(Resource recordIri, Resource activityIri) {}

    @SuppressWarnings("java:S6218")
    private record WebhookExecutionResults(List<WebhookExecutionActivity> page, int totalSize, int pageSize,
                                           int pageNumber) implements
            PaginatedSearchResults<WebhookExecutionActivity> {
    }

    // Holds webhooks that matched while another execution was tracked; entries are taken in
    // arrival order.
    private final ConcurrentLinkedQueue<PendingWebhookRequest> pendingRequests = new ConcurrentLinkedQueue<>();
    // Each entry pairs the record with its activity, so two executions for the same record can be
    // told apart and each removes only its own entry when it finishes.
    private final CopyOnWriteArrayList<ExecutingWebhook> currentlyExecuting = new CopyOnWriteArrayList<>();
    private final ObjectMapper mapper = new ObjectMapper();
    private int retryLimit;
    protected CloseableHttpClient httpClient;

    @Reference
    WebhookConfigurationService webhookConfigurationService;

    @Reference
    ProvenanceService provService;

    @Reference(target = "(id=prov)")
    OsgiRepository provRepository;

    @Reference
    EntityFactory entityFactory;

    @Reference
    WebhookExecutionActivityFactory webhookExecutionActivityFactory;

    @Reference
    CatalogConfigProvider configProvider;

    @Reference
    ConnectionAttemptFactory connectionAttemptFactory;

    @Reference
    HeaderFactory headerFactory;

    @Reference
    WebhookCallbackFactory webhookCallbackFactory;

    @Reference
    EngineManager engineManager;

    @Reference
    PDP pdp;

    @Activate
    @Modified
    void activate(WebhookExecutorConfig config) {
        // Register HTTP client
        int connectionTimeout = config.connectionTimeout();
        // This runs on activation and on every configuration change, rebuilding the HTTP client
        // with the new values.
        retryLimit = config.retryLimit();
        LOG.debug("Activating WebhookExecutorImpl with connectionTimeout={}ms, retryLimit={}", connectionTimeout, retryLimit);
        // Only the connect timeout is configured; all other timeouts keep the client defaults.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .build();
        // useSystemProperties makes the client pick up JVM settings such as proxy configuration.
        httpClient = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .useSystemProperties()
                .build();
        LOG.trace("HTTP client initialized for webhook execution");

        // Load ontology into repository
        ProvOntologyLoader.loadOntology(
                provRepository,
                WebhookConfigurationService.class.getResourceAsStream("/webhooks.ttl")
        );
        LOG.debug("Webhooks provenance ontology loaded into prov repository");
        LOG.info("WebhookExecutorImpl activated successfully");
    }

    @Override
    public void handleEvent(Event event) {
        LOG.trace("Received event on topic: {}", event.getTopic());
        // Ignore SSE events
        if (event.getTopic().startsWith("com/fentalix/sse")) {
            return;
        }

        // Retrieve all event filters and return if none are registered
        Map<Resource, String> filters = webhookConfigurationService.retrieveEventFilters();
        if (filters.isEmpty()) {
            LOG.debug("No filters registered for event topic: {}", event.getTopic());
            return;
        }

        LOG.debug("Evaluating {} registered webhook filter(s) against event on topic: {}",
                filters.size(), event.getTopic());

        // Transform the event properties into a hashtable for filter evaluation
        Hashtable<String, Object> data = new Hashtable<>(Arrays.stream(event.getPropertyNames())
                .collect(Collectors.toMap(k -> k, name -> String.valueOf(event.getProperty(name)))));

        // Evaluate all filters against the event properties and return matching IRIs or log errors
        List<Resource> matchedRecordIRIs = filters.entrySet().stream().filter(entry -> {
            try {
                // Event values were turned into strings with String.valueOf, so filters match
                // against strings, and a null property is seen as the text "null".
                var filter = FrameworkUtil.createFilter(entry.getValue());
                return filter.match(data);
            } catch (InvalidSyntaxException e) {
                // A filter with bad syntax counts as no match; the remaining filters are still
                // evaluated.
                LOG.error("Filter string for record: {}, has invalid syntax", entry.getKey());
                return false;
            }
        }).map(Map.Entry::getKey).toList();

        if (matchedRecordIRIs.isEmpty()) {
            LOG.debug("No matching webhook records found for event on topic: {}", event.getTopic());
            return;
        }

        LOG.debug("Matched {} webhook record(s) for event on topic {}: {}",
                matchedRecordIRIs.size(), event.getTopic(), matchedRecordIRIs);
        // For each matching IRI, check concurrent execution and either execute immediately or add to queue
        for (Resource recordIri : matchedRecordIRIs) {
            // The configuration is read now and stored with the queued request, so a queued
            // webhook runs with the configuration as it was when the event arrived.
            WebhookConfiguration config = webhookConfigurationService.getWebhookConfig(recordIri);
            // A matched webhook runs at once, on the event thread, only when nothing is tracked as
            // executing; otherwise it is queued and later started by whichever execution finishes
            // next. The check and the queueing hold the queue's lock, as the finishing execution's
            // removal and poll do, so no request is queued after the last poll.
            boolean executeNow;
            synchronized (pendingRequests) {
                executeNow = currentlyExecuting.isEmpty();
                if (!executeNow) {
                    pendingRequests.offer(new PendingWebhookRequest(recordIri, config, event));
                }
            }
            if (executeNow) {
                LOG.debug("No webhooks currently executing, executing webhook for record {} immediately", recordIri);
                executeWebhook(recordIri, config, event);
            } else {
                LOG.debug("{} webhook(s) currently executing, queueing webhook for record {}",
                        currentlyExecuting.size(), recordIri);
            }
        }
    }

    @Override
    public void executeWebhook(Resource recordIri, WebhookConfiguration config, Event event) {
        // URL and HTTP method are both required; a missing one throws before any activity is
        // created or tracked.
        LOG.info("Executing webhook for record {}", recordIri);
        // Get basic web request information from config
        String url = config.getUrl()
                .orElseThrow(() -> new IllegalStateException("WebhookConfiguration is missing URL property"));
        String method = config.getHttpMethod()
                .orElseThrow(() -> new IllegalStateException("WebhookConfiguration is missing HTTP method property"));
        LOG.debug("Webhook for record {} resolved to {} {}", recordIri, method, url);

        // Prepare ProvService ActivityConfig attached to the record
        ActivityConfig activityConfig = createActivityConfig(recordIri);
        // Start provenance tracked activity
        WebhookExecutionActivity activity = startWebhookActivity(url, method, activityConfig);
        Resource activityIRI = activity.getResource();
        LOG.debug("Created webhook execution activity IRI {} for record {}", activityIRI, recordIri);

        // Build JSON Payload
        String requestBody;
        try {
            // The payload is built once and every retry sends the same body, carrying the same
            // activity IRI.
            requestBody = buildPayload(event, config, activity);
        } catch (JsonProcessingException e) {
            LOG.error("Failed to build webhook payload for record {} (activity {})", recordIri, activityIRI, e);
            throw new IllegalStateException("Failed to build webhook payload", e);
        }
        activity.setRequestBody(requestBody);

        // Ensure Webhook Headers are tracked,
        handleRequestHeaders(config, activity);

        // Add to execution tracking and activity to provService;
        currentlyExecuting.add(new ExecutingWebhook(recordIri, activityIRI));
        // The activity is stored before any request is sent, so it exists even if every attempt
        // fails.
        provService.addActivity(activity);
        LOG.trace("Webhook execution activity {} registered and tracked for record {}", activityIRI, recordIri);

        // Tracks whether a request succeeded, used to stop retrying
        boolean succeeded = false;
        int attempts = 0;
        String recordIriStr = recordIri.stringValue();
        // With a retry limit of zero or less no request is sent, and the activity ends as failed
        // after 0 attempts. Non-2xx replies are retried at once, with no delay between attempts.
        while (attempts < retryLimit) {
            attempts++;

            // Prepare a new connection attempt and log request information for provenance;
            // Create the connection attempt resource IRI
            Resource attemptIri = VF.createIRI(WEBHOOK_NAMESPACE + "attempt/" + UUID.randomUUID());
            ConnectionAttempt attempt = connectionAttemptFactory.createNew(attemptIri);
            attempt.setRequestTimestamp(OffsetDateTime.now());
            LOG.debug("Sending webhook request {} {} for record {} (attempt {}/{}, attemptIri {})",
                    method, url, recordIriStr, attempts, retryLimit, attemptIri);
            try (var response = executeRequest(config, url, method, requestBody)) {
                int statusCode = response.getStatusLine().getStatusCode();
                LOG.debug("Webhook request to {} for record {} returned status {} (attempt {}/{})",
                        url, recordIriStr, statusCode, attempts, retryLimit);
                // This runs inside the try-with-resources so the response entity can still be read
                // before the response is closed.
                closeConnectionAttempt(activity, attempt, "", response, statusCode);
                // Only a 2xx status (200 to 299) counts as success and stops the retries.
                succeeded = statusCode >= 200 && statusCode < 300;
                if (succeeded) {
                    LOG.info("Webhook request to {} for record {} succeeded with status {} on attempt {}/{}",
                            url, recordIriStr, statusCode, attempts, retryLimit);
                    break;
                }
                LOG.warn("Webhook request to {} returned non-success status {} (attempt {}/{})",
                        url, statusCode, attempts, retryLimit);
            } catch (IOException | InterruptedException | IllegalArgumentException e) {
                // An unsupported HTTP method or a URL the request cannot take fails the attempt like
                // a connection error, so the execution still ends and leaves tracking.
                LOG.error("Error executing webhook for record {} (attempt {}/{})", recordIriStr, attempts, retryLimit, e);
                // Add connection attempt to provenance activity to describe failure
                closeConnectionAttempt(activity, attempt, e.getMessage(), null, null);
                if (e instanceof InterruptedException) {
                    LOG.warn("Webhook execution for record {} was interrupted on attempt {}/{}, aborting retries",
                            recordIriStr, attempts, retryLimit);
                    // The interrupt flag is restored so callers still see it, and no further
                    // attempts are made.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // Complete the Activity w/ success or failure message;
        endWebhookActivity(recordIriStr, activity, attempts, succeeded);
        if (succeeded) {
            LOG.info("Webhook execution for record {} completed successfully after {} attempt(s) (activity {})",
                    recordIriStr, attempts, activityIRI);
        } else {
            LOG.warn("Webhook execution for record {} failed after {} attempt(s) (activity {})",
                    recordIriStr, attempts, activityIRI);
        }

        // Remove current execution from tracking
        PendingWebhookRequest next;
        synchronized (pendingRequests) {
            currentlyExecuting.removeIf(activeWebhook -> activeWebhook.recordIri().equals(recordIri)
                    && activeWebhook.activityIri().equals(activityIRI));
            LOG.trace("Webhook execution activity {} removed from tracking for record {}", activityIRI, recordIriStr);

            // Attempt to execute the next webhook in queue, if one exists
            next = pendingRequests.poll();
        }
        // Only one queued request is taken per finished execution, and it runs on this same thread
        // by a nested call, so the queue drains as a chain of calls, one stack frame per queued
        // item.
        if (next != null) {
            LOG.debug("Dequeued pending webhook for record {} ({} still queued)",
                    next.recordIri(), pendingRequests.size());
            executeWebhook(next.recordIri(), next.config(), next.event());
        } else {
            LOG.trace("No pending webhook requests remaining in queue");
        }
    }

    @Override
    public Model createCallback(Resource activityIri, HttpServletRequest request,
                                           User user) throws IllegalAccessException {
        long start = System.currentTimeMillis();
        LOG.debug("createCallback called for activity: {}, method={} URL={} user={}",
                activityIri, request.getMethod(), request.getRequestURL(), user.getResource().stringValue());

        // The activity and read access are checked before the request body is read, so a denied
        // caller's body is never consumed or stored.
        WebhookExecutionActivity activity = resolveActivity(activityIri);
        verifyLinkedRecordAccess(activity, user);
        WebhookCallback callback = buildCallback(request);
        persistCallback(activity, callback);

        LOG.debug("Callback {} created and linked to activity {} in {}ms",
                callback.getResource(), activityIri, System.currentTimeMillis() - start);
        return callback.getModel();
    }

    /**
     * Resolves the {@link WebhookExecutionActivity} for an IRI.
     *
     * @param activityIri The IRI of the {@link WebhookExecutionActivity} to return
     * @return The {@link WebhookExecutionActivity} for the IRI
     * @throws IllegalArgumentException If no activity exists for the IRI or it is not a
     *                                  {@link WebhookExecutionActivity}
     */
    private WebhookExecutionActivity resolveActivity(Resource activityIri) {
        Activity genericActivity = provService.getActivity(activityIri)
                .orElseThrow(() -> new IllegalArgumentException(
                        "WebhookExecutionActivity not found for IRI: " + activityIri));
        return webhookExecutionActivityFactory.getExisting(
                        genericActivity.getResource(), genericActivity.getModel())
                .orElseThrow(() -> new IllegalArgumentException(
                        "Resource " + activityIri + " is not a WebhookExecutionActivity"));
    }

    /**
     * Verifies the given user has read access to the {@link WebhookRecord} linked to the activity.
     *
     * @param activity The {@link WebhookExecutionActivity} whose linked WebhookRecord is checked
     * @param user     The user attempting to access the WebhookRecord
     * @throws IllegalAccessException If the user may not read the linked WebhookRecord
     */
    private void verifyLinkedRecordAccess(WebhookExecutionActivity activity, User user) throws IllegalAccessException {
        // Resolve which WebhookRecord this activity is related to
        Resource recordIri = activity.getUsed_resource().stream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "WebhookExecutionActivity " + activity.getResource() + " has no linked WebhookRecord"));

        // XACML: subject = user making the request, resource = WebhookRecord
        IRI subjectId = (IRI) user.getResource();
        LOG.debug("Verifying user {} has access to WebhookRecord {}", subjectId.stringValue(), recordIri);
        IRI actionId = VF.createIRI("http://fentalix.com/ontologies/policy#Read");
        Map<String, Literal> subjectAttrs = new HashMap<>();
        Map<String, Literal> actionAttrs = new HashMap<>();
        subjectAttrs.put("urn:oasis:names:tc:xacml:1.0:subject:subject-id",
                VF.createLiteral(subjectId.stringValue()));
        actionAttrs.put("urn:oasis:names:tc:xacml:1.0:action:action-id",
                VF.createLiteral(actionId.stringValue()));
        // The record IRI is cast to IRI, so a record given as a blank node fails here. The read
        // action and the requesting user form the XACML request.
        Request pdpRequest = pdp.createRequest(
                List.of(subjectId), subjectAttrs,
                List.of((IRI) recordIri), new HashMap<>(),
                List.of(actionId), actionAttrs);
        LOG.debug("Executing XACML request for user: {} to access WebhookRecord {}", subjectId.stringValue(), recordIri);
        Set<String> viewableRecords = pdp.filter(pdpRequest,
                VF.createIRI("urn:oasis:names:tc:xacml:3.0:policy-combining-algorithm:permit-overrides"));
        // The filter returns the resources the user may read; an empty set means the single record
        // was not permitted.
        if (viewableRecords.isEmpty()) {
            throw new IllegalAccessException("User " + subjectId.stringValue()
                    + " does not have access to WebhookRecord " + recordIri);
        }
    }

    /**
     * Builds a {@link WebhookCallback} object from the body and headers of the callback request.
     *
     * @param request The {@link HttpServletRequest} containing the callback request
     */
    private WebhookCallback buildCallback(HttpServletRequest request) {
        // Read the raw request body as the callback payload
        String body;
        try (var reader = new BufferedReader(
                new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8))) {
            // Lines are joined with the platform line separator, so original line endings are
            // replaced and a trailing newline is dropped.
            body = reader.lines().collect(Collectors.joining(System.lineSeparator()));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read callback request body: " + e.getMessage(), e);
        }

        // Each callback gets a fresh random IRI under the webhook namespace, so repeated callbacks
        // never overwrite each other.
        Resource callbackIri = VF.createIRI(WEBHOOK_NAMESPACE + "callback/" + UUID.randomUUID());
        WebhookCallback callback = webhookCallbackFactory.createNew(callbackIri);
        callback.setCallbackFireTime(OffsetDateTime.now());
        callback.setCallbackBody(body);
        // Prefer Origin header, then Referer header, falling back to remote address
        callback.setCallbackIssuer(resolveCallbackIssuer(request));

        return callback;
    }

    private void persistCallback(WebhookExecutionActivity activity, WebhookCallback callback) {
        activity.addHasCallback(callback);
        // The callback triples must be copied into the activity model for updateActivity to save
        // them.
        activity.getModel().addAll(callback.getModel());
        provService.updateActivity(activity);
    }

    private String resolveCallbackIssuer(HttpServletRequest request) {
        String origin = request.getHeader("Origin");
        // Blank headers count as absent, falling through Origin, then Referer, then the remote
        // address.
        if (origin != null && !origin.isBlank()) {
            return origin;
        }
        String referer = request.getHeader("Referer");
        if (referer != null && !referer.isBlank()) {
            return referer;
        }
        return request.getRemoteAddr();
    }

    /**
     * Constructs a new json payload based off the given WebhookConfiguration.
     *
     * @param event    The {@link Event} that fired and subsequently triggered the webhook
     * @param config   The corresponding WebhookConfiguration for this execution
     * @param activity The corresponding {@link WebhookExecutionActivity} for this execution
     * @return The JSON payload as a String
     */
    private String buildPayload(Event event, WebhookConfiguration config, WebhookExecutionActivity activity)
            throws JsonProcessingException {
        ObjectNode node = mapper.createObjectNode();

        // Add Data
        // The "data" field is present only when the configuration has a request body.
        config.getRequestBody().ifPresent(s -> node.put("data", s));

        // Add Activity IRI
        node.put("activityIRI", activity.getResource().stringValue());

        // Add Event
        ObjectNode eventData = mapper.createObjectNode();
        for (String key: event.getPropertyNames()) {
            eventData.put(key, String.valueOf(event.getProperty(key)));
        }
        node.set("event", eventData);

        String payload = mapper.writeValueAsString(node);
        LOG.trace("Built webhook payload for activity {}.", activity.getResource());
        return payload;
    }

    /**
     * Starts the {@link WebhookExecutionActivity}.
     * <p>
     * Adds the request url, method, and start time to the activity.
     *
     * @param url          The target URL for the webhook request
     * @param method       The HTTP method to use (GET or POST)
     * @param activityConfig The {@link ActivityConfig} for the {@link WebhookExecutionActivity}
     * @return The started {@link WebhookExecutionActivity}
     */
    private WebhookExecutionActivity startWebhookActivity(String url,
                                                          String method, ActivityConfig activityConfig) {
        // Create activity and complete basic fields
        WebhookExecutionActivity activity = (WebhookExecutionActivity)
                provService.createActivity(activityConfig);
        // VF validates IRIs, so a URL that is not a valid IRI throws here, before the activity is
        // tracked or any request is sent.
        activity.setRequestUrl(VF.createIRI(url));
        activity.setRequestMethod(method);
        activity.addStartedAtTime(OffsetDateTime.now());
        LOG.trace("Started webhook execution activity {} for {} {}",
                activity.getResource(), method, url);
        return activity;
    }

    /**
     * Closes the {@link ConnectionAttempt} by adding a response code & body to the object.
     * <p>
     * If the connection attempt failed, error needs to be non-empty; it is then recorded as the response body
     * with an "ERROR" status.
     *
     * @param activity The {@link WebhookExecutionActivity} for which the connectionAttempt was tracked
     * @param attempt      The {@link ConnectionAttempt} to close
     * @param error        The error message from the attempted connection. If empty, indicates a success and uses the response body
     * @param response     The response from the attempted connection, if one exists
     * @param statusCode   The status code of the response.
     */
    private void closeConnectionAttempt(WebhookExecutionActivity activity, ConnectionAttempt attempt,
                                        String error, CloseableHttpResponse response, Integer statusCode) {
        // An empty error string selects the response path, which needs a non-null response and
        // status code; any other error string records an "ERROR" status with the message as the
        // body.
        if (error.isEmpty()) {
            LOG.trace("Recording successful connection attempt {} with status {} for activity {}",
                    attempt.getResource(), statusCode, activity.getResource());
            attempt.setResponseStatus(String.valueOf(statusCode));
            try {
                // A reply without content, such as 204, has no entity and records an empty body.
                attempt.setResponseBody(response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()));
            } catch (IOException ex) {
                LOG.error("Error reading response body for webhook execution activity: {}", activity.getResource(), ex);
                attempt.setResponseBody("Error reading response body");
            }
            attempt.setResponseTimestamp(OffsetDateTime.now());
            Arrays.stream(response.getAllHeaders()).forEach(header -> {
                Resource respHeaderIri = VF.createIRI(WEBHOOK_NAMESPACE + "headers/" + UUID.randomUUID());
                Header respHeader = headerFactory.createNew(respHeaderIri);
                respHeader.setHasHeaderName(header.getName());
                // Each header is stored as its own Header resource with a fresh IRI, so repeated
                // header names stay separate entries.
                respHeader.setHasHeaderValue(String.join(", ", header.getValue()));
                attempt.addHasResponseHeader(respHeader);
                attempt.getModel().addAll(respHeader.getModel());
            });
        } else {
            LOG.trace("Recording failed connection attempt {} with error '{}' for activity {}",
                    attempt.getResource(), error, activity.getResource());
            attempt.setResponseStatus("ERROR");
            attempt.setResponseBody(error);
            attempt.setResponseTimestamp(OffsetDateTime.now());
        }
        activity.addHasConnectionAttempt(attempt);
        // Attempt triples, including the response header triples merged into the attempt, must be
        // copied into the activity model or they are not saved when the activity is added or
        // updated.
        activity.getModel().addAll(attempt.getModel());
    }

    /**
     * Completes the {@link WebhookExecutionActivity}.
     * <p>
     * Records whether it succeeded and its end time, adds a failure message if it did not succeed, and updates the
     * activity in the provenance service.
     *
     * @param recordIri The IRI of the record the webhook was executed for
     * @param activity The {@link WebhookExecutionActivity} to end
     * @param attempts The number of attempts made
     * @param succeeded Whether this webhook execution was successful
     */
    private void endWebhookActivity(String recordIri, WebhookExecutionActivity activity,
                                    int attempts, boolean succeeded) {
        activity.setSucceeded(succeeded);
        activity.addEndedAtTime(OffsetDateTime.now());
        // Only failed executions get an activity message, which states the number of attempts
        // made.
        if (!succeeded) {
            activity.setActivityMessage("Webhook execution failed after " + attempts + " attempt(s) for record: " + recordIri);
        }
        provService.updateActivity(activity);
        LOG.debug("Finalized webhook execution activity {} for record {} (succeeded={}, attempts={})",
                activity.getResource(), recordIri, succeeded, attempts);
    }

    /**
     * Adds the request headers configured for the webhook to the {@link WebhookExecutionActivity}.
     *
     * @param config   The corresponding {@link WebhookConfiguration}
     * @param activity The {@link WebhookExecutionActivity} to add headers to
     */
    private void handleRequestHeaders(WebhookConfiguration config, WebhookExecutionActivity activity) {
        LOG.trace("Attaching {} request header(s) to webhook execution activity {}",
                config.getHasRequestHeader().size(), activity.getResource());
        // Only configured headers are recorded on the activity; the secret token added when the
        // request is built is never written here.
        config.getHasRequestHeader().forEach(reqHeader -> {
            Resource headerIri = VF.createIRI(WEBHOOK_NAMESPACE + "headers/" + UUID.randomUUID());
            Header header = headerFactory.createNew(headerIri);
            reqHeader.getHasHeaderName().ifPresent(header::setHasHeaderName);
            reqHeader.getHasHeaderValue().ifPresent(header::setHasHeaderValue);
            activity.addHasHeader(header);
            activity.getModel().addAll(header.getModel());
        });
    }

    /**
     * Creates an {@link ActivityConfig} that is linked to the {@link WebhookRecord} that triggered the initial
     * {@link Activity}.
     *
     * @param recordIRI The IRI of the record that triggered the webhook
     * @return The {@link ActivityConfig}
     * @throws IllegalStateException If no user is associated with the webhook record.
     */
    private ActivityConfig createActivityConfig(Resource recordIRI) throws IllegalStateException {
        LOG.trace("Building activity config for webhook record {}", recordIRI);
        try (RepositoryConnection conn = configProvider.getRepository().getConnection()) {
            // Only statements in the record's own named graph (context equal to the record IRI)
            // are read, including its publisher.
            Model recordModel = QueryResults.asModel(conn.getStatements(recordIRI, null,
                    null, recordIRI));

            // If the record has no entity statements, a new entity is created and marked with the
            // catalog repository id as its location.
            Entity record = entityFactory.getExisting(recordIRI, recordModel)
                    .orElseGet(() -> {
                        LOG.warn("No Entity found for workflow record: {}", recordIRI);
                        Entity entity = entityFactory.createNew(recordIRI);
                        entity.addProperty(
                                VF.createLiteral(configProvider.getRepositoryId()), PROV.AT_LOCATION
                        );
                        return entity;
                    });

            // Retrieve user by publisher IRI
            Iterator<Statement> statements = recordModel.getStatements(
                    null, DCTERMS.PUBLISHER, null).iterator();
            // The first publisher statement found is used; a record without one cannot be executed
            // and throws.
            if (!statements.hasNext()) {
                throw new IllegalStateException("Publisher not found for webhook record: " + recordIRI);
            }
            Value userIRI = statements.next().getObject();

            // Fetch user from engine using username
            User user;
            // The username is looked up in every context of the catalog repository, not only the
            // record's graph.
            try (RepositoryResult<Statement> usernameResult = conn.getStatements(
                    (Resource) userIRI, VF.createIRI("http://fentalix.com/ontologies/user/management#username"), null)) {

                if (usernameResult.hasNext()) {
                    String username = usernameResult.next().getObject().stringValue();
                    LOG.trace("Resolved publisher username '{}' for webhook record {}", username, recordIRI);
                    Optional<User> userOpt = engineManager.retrieveUser(username);

                    if (userOpt.isEmpty()) {
                        // Both a missing user and a missing username fall back to the user named
                        // "admin"; if that is also absent, execution throws.
                        LOG.error("No user could be found with IRI {}, using admin user instead", userIRI);
                        user = engineManager.retrieveUser("admin")
                                .orElseThrow(() -> new IllegalStateException("Admin user could not be found."));
                    } else {
                        user = userOpt.get();
                    }
                } else {
                    LOG.error("No username set on user with IRI {}, Using admin user instead.", userIRI);
                    user = engineManager.retrieveUser("admin")
                            .orElseThrow(() -> new IllegalStateException("Admin user could not be found."));
                }
            }

            // The record becomes the used entity of the activity; the callback access check later
            // reads it back as the first used resource.
            return new ActivityConfig.Builder(
                    Collections.singleton(WebhookExecutionActivity.class),
                    user
            ).usedEntity(record).build();
        }
    }

    /**
     * Generates and executes a web request for Webhook activity.
     *
     * @param config      The corresponding webhook configuration
     * @param url         The target URL for the webhook request
     * @param method      The HTTP method to use (GET or POST)
     * @param requestBody The JSON encoded request body
     * @return The {@link CloseableHttpResponse} from the webRequest to the server.
     * @throws IOException if there is an error during the web request;
     */
    private CloseableHttpResponse executeRequest(WebhookConfiguration config, String url, String method,
                                                 String requestBody)
            throws IOException, InterruptedException, IllegalArgumentException {

        HttpUriRequest request;
        // GET requests carry no body; the JSON payload is sent only with POST, though it is
        // recorded on the activity either way.
        if (method.equalsIgnoreCase("GET")) {
            request = new HttpGet(url);
        } else if (method.equalsIgnoreCase("POST")) {
            request = RequestBuilder.post(url)
                    .setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON))
                    .build();
        } else {
            LOG.error("Unsupported HTTP method '{}' requested for webhook to {}", method, url);
            throw new IllegalArgumentException("Unsupported HTTP method: " + method);
        }

        config.getHasRequestHeader().forEach(h -> {
            String name = h.getHasHeaderName().orElse("");
            String value = h.getHasHeaderValue().orElse("");
            // Headers without a name are skipped; a missing value is sent as an empty string.
            if (!name.isEmpty()) {
                request.addHeader(name, value);
            }
        });

        // The bearer header is added after the configured headers with addHeader, so a configured
        // Authorization header is sent alongside it rather than replaced.
        config.getSecretToken().ifPresent(token -> {
            LOG.trace("Adding Authorization bearer token header to webhook request to {}", url);
            request.addHeader("Authorization", "Bearer " + token);
        });

        LOG.debug("Dispatching {} request to {}", method, url);
        return httpClient.execute(request);
    }

    @Override
    public PaginatedSearchResults<WebhookExecutionActivity>
                getExecutions(Resource recordIri, int offset, int limit, String sort, boolean ascending) {
        long start = System.currentTimeMillis();
        try (RepositoryConnection conn = provService.getConnection()) {
            // All matching IRIs are fetched and paging is done in memory, so totalSize counts
            // every execution of the record.
            List<Resource> activityIris = getExecutionActivityIris(conn, recordIri, ascending, false);
            int totalSize = activityIris.size();

            List<Resource> pageIris = paginate(activityIris, offset, limit);
            List<WebhookExecutionActivity> page = new ArrayList<>();
            for (Resource activityIri : pageIris) {
                // An IRI whose model does not resolve to a WebhookExecutionActivity is skipped, so
                // a page can hold fewer items than the limit.
                loadFullActivity(conn, activityIri).ifPresent(page::add);
            }

            int pageSize = limit > 0 ? limit : totalSize;
            // Page numbers start at 1, e.g. offset 25 with limit 10 gives page 3. A limit of zero
            // or less returns everything from the offset as page 1.
            int pageNumber = limit > 0 ? (offset / limit) + 1 : 1;
            LOG.debug("Retrieved {} of {} webhook execution(s) for record {} in {}ms",
                    page.size(), totalSize, recordIri, System.currentTimeMillis() - start);
            return new WebhookExecutionResults(page, totalSize, pageSize, pageNumber);
        }
    }

    @Override
    public Optional<WebhookExecutionActivity> getLatestExecution(Resource recordIri) {
        long start = System.currentTimeMillis();
        try (RepositoryConnection conn = provService.getConnection()) {
            List<Resource> activityIris = getExecutionActivityIris(conn, recordIri, false, true);
            // The query ends in LIMIT 1, so the list holds at most the newest execution.
            Optional<WebhookExecutionActivity> latest = activityIris.isEmpty()
                    ? Optional.empty()
                    : loadFullActivity(conn, activityIris.get(0));
            LOG.debug("Retrieved latest webhook execution for record {} in {}ms (found={})",
                    recordIri, System.currentTimeMillis() - start, latest.isPresent());
            return latest;
        }
    }

    /**
     * Retrieves the IRIs of the {@link WebhookExecutionActivity} instances associated with a provided
     * {@link WebhookRecord}, ordered by start time.
     * @param conn       The {@link RepositoryConnection} to query
     * @param recordIri  The IRI of the {@link WebhookRecord} whose executions are retrieved
     * @param ascending  Whether to sort by start time ascending
     * @param latestOnly Whether to return only the most recent execution
     */
    private List<Resource> getExecutionActivityIris(RepositoryConnection conn, Resource recordIri,
                                                    boolean ascending, boolean latestOnly) {
        LOG.trace("Retrieving IRI of executions for {}", recordIri);
        StringBuilder queryStr = new StringBuilder(GET_EXECUTIONS_QUERY);
        // Latest-only ignores the ascending flag and always orders newest first.
        if (latestOnly) {
            LOG.trace("Applying latest filter for record IRI: {}", recordIri);
            queryStr.append("\nORDER BY DESC(?startTime)\nLIMIT 1");
        } else {
            // The ordering is appended to the loaded query text, so the query file must end where
            // a solution modifier can follow.
            queryStr.append("\nORDER BY ").append(ascending ? "ASC" : "DESC").append("(?startTime)");
        }
        TupleQuery query = conn.prepareTupleQuery(queryStr.toString());
        LOG.trace("Setting record binding for record IRI: {}", recordIri);
        query.setBinding(RECORD_BINDING, recordIri);
        List<Resource> activityIris = new ArrayList<>();
        try (TupleQueryResult result = query.evaluate()) {
            result.forEach(bindings -> activityIris.add((Resource) bindings.getValue(ACTIVITY_BINDING)));
        }
        return activityIris;
    }

    /**
     * Retrieves and returns the full {@link WebhookExecutionActivity} for a provided activity IRI.
     * @param conn The {@link RepositoryConnection} to query
     * @param activityIri  The IRI of the {@link WebhookExecutionActivity} for which to return the full model
     */
    private Optional<WebhookExecutionActivity> loadFullActivity(RepositoryConnection conn, Resource activityIri) {
        LOG.trace("Loading full activity for {}", activityIri);
        GraphQuery query = conn.prepareGraphQuery(GET_EXECUTION_MODEL_QUERY);
        query.setBinding(ACTIVITY_BINDING, activityIri);
        Model model = QueryResults.asModel(query.evaluate());
        return webhookExecutionActivityFactory.getExisting(activityIri, model);
    }

    private List<Resource> paginate(List<Resource> activityIris, int offset, int limit) {
        // An offset at or past the end yields an empty page. E.g. with 12 IRIs, offset 10 and
        // limit 5 give end 12 and two items.
        if (offset >= activityIris.size()) {
            return Collections.emptyList();
        }
        int end = limit > 0 ? Math.min(offset + limit, activityIris.size()) : activityIris.size();
        return activityIris.subList(offset, end);
    }
}
