package com.fentalix.webhooks.impl;

import com.fentalix.catalog.api.PaginatedSearchParams;
import com.fentalix.catalog.api.PaginatedSearchResults;
import com.fentalix.catalog.config.CatalogConfigProvider;
import com.fentalix.exception.MobiException;
import com.fentalix.persistence.utils.Bindings;
import com.fentalix.rest.util.MobiNotFoundException;
import com.fentalix.webhooks.api.WebhookConfigurationService;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookConfiguration;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookConfigurationFactory;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookRecord;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.IOUtils;
import org.eclipse.rdf4j.common.exception.ValidationException;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.ValidatingValueFactory;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.query.GraphQueryResult;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.query.TupleQuery;
import org.eclipse.rdf4j.query.TupleQueryResult;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.RepositoryResult;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.eclipse.rdf4j.sail.shacl.ShaclSail;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the WebhookConfigurationService.
 */
@Component(
        immediate = true,
        service = WebhookConfigurationService.class)
public class WebhookConfigurationServiceImpl implements WebhookConfigurationService {
    private static final Logger LOG = LoggerFactory.getLogger(WebhookConfigurationServiceImpl.class);

    private static final String PLACEHOLDER = "Method not implemented yet";

    private static final String GET_EVENT_FILTERS_QUERY;
    private static final String GET_WEBHOOK_CONFIG_QUERY;

    /**
     * A concurrent map lets retrieveEventFilters readers run while create, update and delete
     * change entries. It accepts no null keys or values.
     */
    private final ConcurrentMap<Resource, String> eventFilters = new ConcurrentHashMap<>();

    /**
     * Rejects malformed IRI strings with an IllegalArgumentException when createIRI is called.
     */
    protected final ValueFactory vf = new ValidatingValueFactory();

    @Reference
    WebhookConfigurationFactory webhookConfigurationFactory;

    @Reference
    CatalogConfigProvider configProvider;

    static {
        // Both queries are read once at class load. A missing resource fails requireNonNull, and a
        // read error is wrapped in MobiException. Either one makes class initialisation fail.
        try {
            GET_EVENT_FILTERS_QUERY = IOUtils.toString(
                    Objects.requireNonNull(WebhookConfigurationServiceImpl.class.getResourceAsStream("/get-webhook-event-filters.rq")),
                    StandardCharsets.UTF_8
            );
            GET_WEBHOOK_CONFIG_QUERY =
                    IOUtils.toString(Objects.requireNonNull(
                            WebhookConfigurationServiceImpl.class.getResourceAsStream(
                                    "/get-webhook-config.rq")),
                            StandardCharsets.UTF_8
                    );
        } catch (IOException e) {
            throw new MobiException(e);
        }
    }

    /**
     * Runs on activation and on every configuration change. The cache is cleared first so that
     * records no longer in the repository lose their entries.
     */
    @Activate
    @Modified
    void start() {
        // Clear and rebuild eventFilters cache
        eventFilters.clear();

        try (RepositoryConnection conn = configProvider.getRepository().getConnection()) {

            TupleQuery query = conn.prepareTupleQuery(GET_EVENT_FILTERS_QUERY);

            try (TupleQueryResult result = query.evaluate()) {
                result.forEach(bindings -> {
                    Resource recordId = Bindings.requiredResource(bindings, "recordId");
                    String filterString = Bindings.requiredLiteral(bindings, "filterString").stringValue();
                    // A record returned in several rows keeps the filter from the last row.
                    eventFilters.put(recordId, filterString);
                });
            }
        }

        LOG.debug("Populated eventFilters cache with {} entries", eventFilters.size());
    }

    /**
     * Validates a WebhookConfiguration model against SHACL shapes defined in webhooks.ttl.
     * Expects exactly one webhook:WebhookConfiguration IRI in the model.
     *
     * @param configModel the RDF model containing the configuration and its headers
     */
    @Override
    public void validateConfiguration(Model configModel) {
        // Step 1: ensure the model contains exactly one configuration
        IRI webhookConfigType = vf.createIRI("https://mobi.solutions/ontologies/webhooks#WebhookConfiguration");
        // Counts typed subjects, so zero configs or two or more are rejected before SHACL runs.
        long configCount = configModel.filter(null, RDF.TYPE, webhookConfigType).size();
        if (configCount != 1) {
            throw new IllegalArgumentException("Model must contain exactly one WebhookConfiguration, found: " + configCount);
        }

        // Step 2: SHACL validation against webhooks.ttl
        Repository validationRepo = new SailRepository(new ShaclSail(new MemoryStore()));
        try (RepositoryConnection conn = validationRepo.getConnection()) {
            conn.begin();
            conn.add(configModel);
            // The shapes go into the SHACL shape graph in the same transaction as the data, so the
            // commit checks configModel against them.
            conn.add(WebhookConfigurationService.class.getResource("/webhooks.ttl"), RDFFormat.TURTLE, RDF4J.SHACL_SHAPE_GRAPH);
            conn.commit();
        } catch (IOException ex) {
            throw new MobiException("Could not read webhooks ontology for SHACL validation", ex);
        } catch (RepositoryException ex) {
            Throwable cause = ex.getCause();
            // ShaclSail reports shape violations at commit as a RepositoryException wrapping a
            // ValidationException. Only that case becomes an IllegalArgumentException carrying the
            // report as Turtle. Other repository failures are rethrown unchanged.
            if (cause instanceof ValidationException ve) {
                Model report = ve.validationReportAsModel();
                StringWriter sw = new StringWriter();
                try {
                    Rio.write(report, sw, RDFFormat.TURTLE);
                } catch (Exception ignored) {
                    // The report text is best-effort; the validation failure is still thrown below
                }
                throw new IllegalArgumentException("WebhookConfiguration failed SHACL validation:\n" + sw, ex);
            }
            throw ex;
        } finally {
            // The throwaway in-memory repository is shut down on every path, including a
            // validation failure.
            validationRepo.shutDown();
        }
    }

    /**
     * Gets the webhook config for a given record.
     *
     * @param recordIri the IRI of the record to look up
     * @return The WebhookConfiguration linked to the record.
     */
    @Override
    public WebhookConfiguration getWebhookConfig(String recordIri) {
        // An invalid IRI string fails here, before any repository access.
        return getWebhookConfig(vf.createIRI(recordIri));
    }

    /**
     * Gets the webhook config for a given record.
     *
     * @param recordIri the IRI of the record to look up
     * @return The WebhookConfiguration linked to the record.
     */
    @Override
    public WebhookConfiguration getWebhookConfig(Resource recordIri) {
        try (RepositoryConnection conn = configProvider.getRepository().getConnection()) {

            // Look up the IRI of the WebhookConfiguration linked from the record.
            Value configIRI;
            try (RepositoryResult<Statement> stmtResult = conn.getStatements(
                    recordIri,
                    vf.createIRI("https://mobi.solutions/ontologies/webhooks#hasWebhookConfiguration"),
                    null,
                    recordIri)) {
                // Only statements in the record's own named graph count. If several links exist,
                // the first one returned is used.
                if (!stmtResult.hasNext()) {
                    throw new MobiNotFoundException("Webhook configuration not found for record: " + recordIri.stringValue());
                }
                configIRI = stmtResult.next().getObject();
            }

            // Retrieve the configuration triples for the record.
            GraphQuery query = conn.prepareGraphQuery(GET_WEBHOOK_CONFIG_QUERY);
            query.setBinding("recordId", recordIri);
            try (GraphQueryResult result = query.evaluate()) {
                Model configModel = QueryResults.asModel(result);
                // The link's object must be a Resource for this cast. If the query result does not
                // describe that IRI, an IllegalStateException is thrown.
                return webhookConfigurationFactory.getExisting((Resource) configIRI, configModel)
                        .orElseThrow(() -> new IllegalStateException("No Webhook Configuration found in model for record: " + recordIri.stringValue()));
            }
        }
    }

    /**
     * Gets a paginated list of WebhookRecords.
     *
     * @return A PaginatedSearchResults object containing the list of WebhookRecord objects.
     */
    @Override
    public PaginatedSearchResults<WebhookRecord> getWebhooks() {
        LOG.info(PLACEHOLDER);
        return null;
    }

    /**
     * Gets a paginated list of WebhookRecords based on the provided search parameters.
     *
     * @param params The pagination and search parameters to filter the webhooks.
     * @return A PaginatedSearchResults object containing the filtered list of WebhookRecord objects.
     */
    @Override
    public PaginatedSearchResults<WebhookRecord> getWebhooks(PaginatedSearchParams params) {
        LOG.info(PLACEHOLDER);
        return null;
    }

    /**
     * Creates a WebhookConfiguration entity from the provided model and links it to the given WebhookRecord.
     * Performs a uniqueness check before linking.
     * SIDE EFFECT: appends the config triples to {@code webhookRecord.getModel()}.
     *
     * @param webhookRecord the in-memory WebhookRecord to link the new configuration to
     * @param configModel   the RDF model containing the configuration triples
     */
    @Override
    public void createConfiguration(WebhookRecord webhookRecord, Model configModel) {
        // 1. Extract the WebhookConfiguration IRI
        IRI webhookConfigType = vf.createIRI("https://mobi.solutions/ontologies/webhooks#WebhookConfiguration");
        // If several subjects carry the type, the first one the filter yields is used.
        Resource configIRI = configModel.filter(null, RDF.TYPE, webhookConfigType).subjects().stream()
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No WebhookConfiguration found in model"));

        // 2. Uniqueness check against the repository
        assertConfigUniqueness(configIRI);

        // 3. Create WebhookConfiguration from the model, using the extracted IRI
        WebhookConfiguration webhookConfig = webhookConfigurationFactory.createNew(configIRI, configModel);

        // 4. Write the link (WebhookRecord -> WebhookConfiguration) and merge config into
        //    the record's in-memory model.
        webhookRecord.setHasWebhookConfiguration(webhookConfig);
        // Only the record's in-memory model is changed here; storing it is left to the caller.
        webhookRecord.getModel().addAll(webhookConfig.getModel());

        // 5. Update the event filter cache
        String filter = webhookConfig.getEventFilter()
                .orElseThrow(() -> new IllegalArgumentException("WebhookConfiguration is missing required eventFilter"));
        // The cache is keyed by record resource, so any earlier filter for the same record is
        // replaced.
        eventFilters.put(webhookRecord.getResource(), filter);
    }

    /**
     * Updates the WebhookConfiguration linked to the given WebhookRecord.
     * Validates and persists the new configuration, removes the old one, re-creates the link,
     * and refreshes the event filter cache.
     *
     * @param webhookRecord the in-memory WebhookRecord to update
     * @param configModel   the RDF model containing the updated configuration triples
     */
    @Override
    public void updateConfiguration(WebhookRecord webhookRecord, Model configModel) {
        // Wall-clock start time, used only for the duration in the final debug log.
        long start = System.currentTimeMillis();
        Resource recordIri = webhookRecord.getResource();
        LOG.debug("Updating WebhookConfiguration for WebhookRecord: {}", recordIri);

        // 1. SHACL validation of new config
        validateConfiguration(configModel);

        // 2. Extract the existing config IRI from the in-memory model
        Resource existingConfigIRI = webhookRecord.getHasWebhookConfiguration_resource()
                .orElseThrow(() -> new IllegalStateException("WebhookRecord " + recordIri + " does not have a linked configuration"));

        // 3. Extract the new config IRI from the incoming model
        IRI webhookConfigType = vf.createIRI("https://mobi.solutions/ontologies/webhooks#WebhookConfiguration");
        // validateConfiguration above has already required exactly one typed config subject, so
        // next() finds it.
        Resource newConfigResource = configModel.filter(null, RDF.TYPE, webhookConfigType)
                .subjects().iterator().next();

        // 4. Atomic repository update: remove old config, link record to new config, store new config
        try (RepositoryConnection conn = configProvider.getRepository().getConnection()) {
            // Headers must be removed before the config's own triples, because they are found
            // through the config's hasRequestHeader triples. Removing the config first would leave
            // the headers unreachable in the graph.
            conn.begin();
            try {
                // Remove auxiliary headers attached to the old config via hasRequestHeader
                removeConfigHeaders(existingConfigIRI, recordIri, conn);
                // Remove the old config's own triples
                conn.remove(existingConfigIRI, null, null, recordIri);

                // Repoint the record's link from the old config IRI to the new one
                IRI hasWebhookConfigIRI = vf.createIRI("https://mobi.solutions/ontologies/webhooks#hasWebhookConfiguration");
                // The old link is removed and the new one added in the record's graph, so the
                // record points at exactly the new config.
                conn.remove(recordIri, hasWebhookConfigIRI, existingConfigIRI, recordIri);
                conn.add(recordIri, hasWebhookConfigIRI, newConfigResource, recordIri);

                // Store the new config triples
                conn.add(configModel, recordIri);

                conn.commit();
            } catch (Exception ex) {
                // Any failure undoes the whole exchange of old for new config. The exception
                // propagates before step 5, so the cache keeps the old filter.
                conn.rollback();
                throw ex;
            }
        }

        // 5. Update the event filter cache and log whether the filter actually changed
        WebhookConfiguration newConfig = webhookConfigurationFactory.getExisting(newConfigResource, configModel)
                .orElseThrow(() -> new MobiException("Could not resolve updated WebhookConfiguration"));
        String newFilter = newConfig.getEventFilter()
                .orElseThrow(() -> new IllegalStateException("WebhookConfiguration is missing required eventFilter"));
        // put returns the previous filter, or null when the record had no cache entry.
        String oldFilter = eventFilters.put(recordIri, newFilter);

        // 6. Observability — log whether the filter changed (old != new)
        if (!newFilter.equals(oldFilter)) {
            LOG.debug("Event filter cache updated for record {}: was=[{}], now=[{}]", recordIri, oldFilter, newFilter);
        } else {
            LOG.debug("Event filter cache unchanged for record {}: [{}]", recordIri, newFilter);
        }

        LOG.debug("updateConfiguration for record {} completed in {}ms", recordIri, System.currentTimeMillis() - start);
    }


    /**
     * Deletes the WebhookConfiguration linked to the given WebhookRecord.
     * Removes the config entity, its linked RequestHeaders, and the event filter cache entry.
     *
     * @param webhookRecord the in-memory WebhookRecord whose configuration should be deleted
     * @param conn          the RepositoryConnection to remove the configuration with
     */
    @Override
    public void deleteConfiguration(WebhookRecord webhookRecord, RepositoryConnection conn) {
        long startTime = System.currentTimeMillis();
        LOG.debug("Deleting WebhookConfiguration linked to WebhookRecord: {}", webhookRecord.getResource());

        // If a config IRI is present in the in-memory model, remove its auxiliary headers from the repo first.
        webhookRecord.getHasWebhookConfiguration_resource().ifPresent(configIRI -> {
            LOG.debug("Removing WebhookConfiguration: {}", configIRI);
            // Remove auxiliary RequestHeader entities connected to this config IRI via hasRequestHeader.
            // They are NOT subjects of the config's own triples, so remove(subject,...) won't catch them.
            removeConfigHeaders(configIRI, webhookRecord.getResource(), conn);
            // Remove the config's own triples (named graph = record IRI)
            conn.remove(configIRI, null, null, webhookRecord.getResource());
            LOG.debug("WebhookConfiguration deletion for record: {} complete in {}ms",
                    webhookRecord.getResource(), (System.currentTimeMillis() - startTime));
        });
        // The caller owns conn and its transaction; this method neither begins nor commits one.
        eventFilters.remove(webhookRecord.getResource());
    }

    /**
     * Retrieves the event filters for all webhook records as an unmodifiable view.
     */
    @Override
    public Map<Resource, String> retrieveEventFilters() {
        // The view is live: callers see later cache changes but cannot modify it.
        return Collections.unmodifiableMap(eventFilters);
    }

    /**
     * Removes auxiliary RequestHeader entities attached to {@code configIRI} via {@code hasRequestHeader}
     * from {@code namedGraph}. Header objects are NOT subjects of the config's own triples, so they must
     * be explicitly removed before (or instead of) removing all triples with the config IRI as subject.
     */
    private void removeConfigHeaders(Resource configIRI, Resource namedGraph, RepositoryConnection conn) {
        // Header IRIs are gathered into a set first so that no triples are removed while the
        // statements are still being read, and a header linked more than once is removed only
        // once.
        Set<Resource> headerIRIs = new HashSet<>();
        IRI hasRequestHeaderIRI = vf.createIRI("https://mobi.solutions/ontologies/webhooks#hasRequestHeader");
        conn.getStatements(configIRI, hasRequestHeaderIRI, null, namedGraph).forEach(stmt -> {
            Value object = stmt.getObject();
            // Only a Resource can be the subject of the header's own triples, so a literal object
            // of hasRequestHeader is skipped.
            if (object instanceof Resource r) {
                headerIRIs.add(r);
            }
        });
        for (Resource headerIri : headerIRIs) {
            // This removes every triple of the header, but only in this named graph. The same
            // header's triples in other graphs stay.
            conn.remove(headerIri, null, null, namedGraph);
        }
    }

    /**
     * Verifies that no WebhookConfiguration with the given IRI already exists in the repository.
     */
    private void assertConfigUniqueness(Resource configIRI) {
        try (RepositoryConnection conn = configProvider.getRepository().getConnection()) {
            if (conn.hasStatement(configIRI, null, null, false)) {
                throw new IllegalArgumentException("Webhook configuration with IRI " + configIRI + " already exists");
            }
        }
    }
}
