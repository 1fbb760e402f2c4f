package com.fentalix.webhooks.api;

import com.fentalix.catalog.api.PaginatedSearchResults;
import com.fentalix.jaas.api.ontologies.usermanagement.User;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookConfiguration;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookExecutionActivity;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.osgi.service.event.Event;

/**
 * Service that executes webhooks and records each execution as a {@link WebhookExecutionActivity}.
 */
public interface WebhookExecutor {

    /**
     * Sends the webhook request of a record, retrying up to the retry limit, and records the execution.
     *
     * @param recordIri The IRI of the WebhookRecord
     * @param config    The WebhookConfiguration of the record
     * @param event     The {@link Event} that triggered the webhook
     */
    void executeWebhook(Resource recordIri, WebhookConfiguration config, Event event);

    /**
     * Stores a callback request on a {@link WebhookExecutionActivity}.
     *
     * @param activityIri The IRI of the {@link WebhookExecutionActivity}
     * @param request     The callback request
     * @param user        The user making the callback
     * @return The model of the stored WebhookCallback
     * @throws IllegalAccessException If the user may not read the WebhookRecord of the activity
     */
    Model createCallback(Resource activityIri, HttpServletRequest request, User user) throws IllegalAccessException;

    /**
     * Gets a page of the executions of a WebhookRecord, ordered by start time.
     *
     * @param recordIri The IRI of the WebhookRecord
     * @param offset    The number of executions to skip
     * @param limit     The number of executions on a page; zero or less for all
     * @param sort      The field to sort by; executions are ordered by start time
     * @param ascending Whether to sort by start time ascending
     * @return The page of {@link WebhookExecutionActivity} objects
     */
    PaginatedSearchResults<WebhookExecutionActivity> getExecutions(Resource recordIri, int offset, int limit,
                                                                   String sort, boolean ascending);

    /**
     * Gets the latest execution of a WebhookRecord.
     *
     * @param recordIri The IRI of the WebhookRecord
     * @return The newest {@link WebhookExecutionActivity}, if the record has one
     */
    Optional<WebhookExecutionActivity> getLatestExecution(Resource recordIri);
}
