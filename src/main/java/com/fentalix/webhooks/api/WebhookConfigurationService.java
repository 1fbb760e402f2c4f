package com.fentalix.webhooks.api;

import com.fentalix.catalog.api.PaginatedSearchParams;
import com.fentalix.catalog.api.PaginatedSearchResults;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookConfiguration;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookRecord;

import java.util.Map;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.repository.RepositoryConnection;

/**
 * Service that keeps the WebhookConfigurations of WebhookRecords in the catalog repository and caches
 * their event filters.
 */
public interface WebhookConfigurationService {

    /**
     * Validates a WebhookConfiguration model against the SHACL shapes defined in webhooks.ttl.
     *
     * @param configModel the RDF model containing the configuration and its headers
     * @throws IllegalArgumentException if the model does not hold exactly one configuration or fails validation
     */
    void validateConfiguration(Model configModel);

    /**
     * Gets the webhook config for a given record.
     *
     * @param recordIri the IRI string of the record to look up
     * @return The WebhookConfiguration linked to the record.
     */
    WebhookConfiguration getWebhookConfig(String recordIri);

    /**
     * Gets the webhook config for a given record.
     *
     * @param recordIri the IRI of the record to look up
     * @return The WebhookConfiguration linked to the record.
     */
    WebhookConfiguration getWebhookConfig(Resource recordIri);

    /**
     * Gets a paginated list of WebhookRecords.
     *
     * @return A PaginatedSearchResults object containing the list of WebhookRecord objects.
     */
    PaginatedSearchResults<WebhookRecord> getWebhooks();

    /**
     * Gets a paginated list of WebhookRecords based on the provided search parameters.
     *
     * @param params The pagination and search parameters to filter the webhooks.
     * @return A PaginatedSearchResults object containing the filtered list of WebhookRecord objects.
     */
    PaginatedSearchResults<WebhookRecord> getWebhooks(PaginatedSearchParams params);

    /**
     * Creates a WebhookConfiguration entity from the provided model and links it to the given WebhookRecord.
     *
     * @param webhookRecord the in-memory WebhookRecord to link the new configuration to
     * @param configModel   the RDF model containing the configuration triples
     */
    void createConfiguration(WebhookRecord webhookRecord, Model configModel);

    /**
     * Updates the WebhookConfiguration linked to the given WebhookRecord.
     *
     * @param webhookRecord the in-memory WebhookRecord to update
     * @param configModel   the RDF model containing the updated configuration triples
     */
    void updateConfiguration(WebhookRecord webhookRecord, Model configModel);

    /**
     * Deletes the WebhookConfiguration linked to the given WebhookRecord.
     *
     * @param webhookRecord the in-memory WebhookRecord whose configuration should be deleted
     * @param conn          the RepositoryConnection to remove the configuration with
     */
    void deleteConfiguration(WebhookRecord webhookRecord, RepositoryConnection conn);

    /**
     * Retrieves the event filters for all webhook records.
     *
     * @return The event filter string of each WebhookRecord, by record resource
     */
    Map<Resource, String> retrieveEventFilters();
}
