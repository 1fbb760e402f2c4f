/*
 * Tests the configuration service over the catalog built by TestCatalog. Each test gets a fresh
 * host and service, builds new configurations with newConfig, calls the service, and then checks
 * three things: the objects it returns, the triples left in each record's named graph (read
 * through stored), and the event-filter map from retrieveEventFilters. Checking that map after
 * start, create, update and delete ties each stored configuration to its cached filter.
 */
package com.fentalix.webhooks.impl;

import static com.fentalix.webhooks.impl.TestCatalog.CONFIG_1;
import static com.fentalix.webhooks.impl.TestCatalog.FILTER_1;
import static com.fentalix.webhooks.impl.TestCatalog.HEADER_1;
import static com.fentalix.webhooks.impl.TestCatalog.RECORD_1;
import static com.fentalix.webhooks.impl.TestCatalog.RECORD_2;
import static com.fentalix.webhooks.impl.TestCatalog.RECORD_3;
import static com.fentalix.webhooks.impl.TestCatalog.webhooks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentalix.rest.util.MobiNotFoundException;
import com.fentalix.webhooks.api.ontology.webhooks.Header;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookConfiguration;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookRecord;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WebhookConfigurationServiceImplTest {
    /**
     * These subjects are absent from the test catalog, so creating them does not trip the
     * existing-IRI check that createConfigurationRejectsAConfigurationIriThatExists provokes on
     * purpose.
     */
    private static final IRI NEW_CONFIG = Values.iri("urn:config-new");
    private static final IRI NEW_HEADER = Values.iri("urn:header-new");

    private WebhooksHost host;
    private WebhookConfigurationServiceImpl service;

    @BeforeEach
    void setUp() throws Exception {
        // A new host per test gives each test its own catalog, so a create, update or delete in
        // one test never shows in another. The URL only fills in the url of records 1 and 2.
        host = TestCatalog.host("http://127.0.0.1:9/hook");
        service = host.configurationService;
    }

    /**
     * A complete configuration with one header; the filter matches shapes records.
     */
    private static Model newConfig() {
        // Holds the url, httpMethod and eventFilter that the validation test accepts as complete.
        // It has no requestBody or secretToken, so validation accepts a configuration without
        // them.
        Model model = new LinkedHashModel();
        model.add(NEW_CONFIG, RDF.TYPE, webhooks("WebhookConfiguration"));
        model.add(NEW_CONFIG, webhooks("url"), Values.literal("http://127.0.0.1:9/other"));
        model.add(NEW_CONFIG, webhooks("httpMethod"), Values.literal("GET"));
        model.add(NEW_CONFIG, webhooks("eventFilter"), Values.literal("(recordType=shapes)"));
        // The header has a name but no hasHeaderValue, and validation still accepts the model.
        model.add(NEW_CONFIG, webhooks("hasRequestHeader"), NEW_HEADER);
        model.add(NEW_HEADER, RDF.TYPE, webhooks("Header"));
        model.add(NEW_HEADER, webhooks("hasHeaderName"), Values.literal("X-New"));
        return model;
    }

    /**
     * Returns the objects of matching triples in one named graph. A null predicate matches any, so
     * an empty result means the subject has no triples in that graph at all.
     */
    private Set<Value> stored(IRI subject, IRI predicate, IRI graph) {
        try (RepositoryConnection conn = host.catalogRepository.getConnection()) {
            return QueryResults.asModel(conn.getStatements(subject, predicate, null, graph)).objects();
        }
    }

    @Test
    void startCachesTheFilterOfEveryConfiguredRecord() {
        // Record 3 has no configuration and so has no entry. Record 2's filter of bad syntax is
        // cached unchanged, so filling the cache does not reject filters that fail to parse.
        assertEquals(Map.of(RECORD_1, FILTER_1, RECORD_2, "(recordType="), service.retrieveEventFilters());
    }

    @Test
    void validateConfigurationAcceptsOneCompleteConfiguration() {
        service.validateConfiguration(newConfig());
    }

    @Test
    void validateConfigurationRejectsTwoConfigurationsAndAMissingEventFilter() {
        Model two = newConfig();
        // Typing CONFIG_1 as a second configuration gives the model two of them, which is enough
        // for rejection even though NEW_CONFIG alone is complete.
        two.add(CONFIG_1, RDF.TYPE, webhooks("WebhookConfiguration"));
        assertThrows(IllegalArgumentException.class, () -> service.validateConfiguration(two));

        Model noFilter = newConfig();
        // A null object removes every eventFilter triple of NEW_CONFIG. The message must then name
        // both SHACL and the missing property.
        noFilter.remove(NEW_CONFIG, webhooks("eventFilter"), null);
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> service.validateConfiguration(noFilter));
        assertTrue(ex.getMessage().contains("SHACL") && ex.getMessage().contains("eventFilter"), ex.getMessage());
    }

    @Test
    void getWebhookConfigReturnsTheConfigurationWithItsHeaders() {
        // Uses the String overload. The header's name and value come back with the configuration,
        // so getHasRequestHeader can resolve the header within the configuration's own model.
        WebhookConfiguration config = service.getWebhookConfig(RECORD_1.stringValue());
        assertEquals(CONFIG_1, config.getResource());
        assertEquals(Optional.of("s3cret"), config.getSecretToken());
        Header header = config.getHasRequestHeader().iterator().next();
        assertEquals(Optional.of("X-Source"), header.getHasHeaderName());
        assertEquals(Optional.of("webhooks"), header.getHasHeaderValue());
    }

    @Test
    void getWebhookConfigRejectsARecordWithoutConfigurationAndAMalformedIri() {
        // Record 3 exists but has no hasWebhookConfiguration, which gives MobiNotFoundException. A
        // string that is not an IRI gives IllegalArgumentException instead.
        assertThrows(MobiNotFoundException.class, () -> service.getWebhookConfig(RECORD_3));
        assertThrows(IllegalArgumentException.class, () -> service.getWebhookConfig("not an iri"));
    }

    @Test
    void createConfigurationLinksTheConfigurationAndCachesItsFilter() {
        // The service is handed this in-memory record, and the assertions below read the record's
        // own model rather than the repository. So creation must link the configuration and copy
        // in its header triples on that object.
        WebhookRecord record = TestCatalog.record(host, RECORD_3);
        service.createConfiguration(record, newConfig());
        assertEquals(Optional.of(NEW_CONFIG), record.getHasWebhookConfiguration_resource());
        assertTrue(record.getModel().contains(NEW_HEADER, webhooks("hasHeaderName"), Values.literal("X-New")));
        assertEquals("(recordType=shapes)", service.retrieveEventFilters().get(RECORD_3));
    }

    @Test
    void createConfigurationRejectsAConfigurationIriThatExists() {
        Model existing = newConfig();
        existing.add(CONFIG_1, RDF.TYPE, webhooks("WebhookConfiguration"));
        // With its type removed, NEW_CONFIG is no longer a configuration, so the only typed
        // configuration is CONFIG_1. That IRI already exists in record 1's graph, so creating it
        // under record 3 fails with "already exists".
        existing.remove(NEW_CONFIG, RDF.TYPE, null);
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> service.createConfiguration(TestCatalog.record(host, RECORD_3), existing));
        assertTrue(ex.getMessage().contains("already exists"), ex.getMessage());
    }

    @Test
    void updateConfigurationSwapsTheOldConfigurationForTheNew() {
        // After the update, CONFIG_1 and its header must be gone from record 1's graph and exactly
        // one hasWebhookConfiguration link must remain. The cached filter must be the new one, and
        // a fresh read must show GET and only the new header.
        service.updateConfiguration(TestCatalog.record(host, RECORD_1), newConfig());

        assertTrue(stored(CONFIG_1, null, RECORD_1).isEmpty());
        assertTrue(stored(HEADER_1, null, RECORD_1).isEmpty());
        assertEquals(Set.of(NEW_CONFIG), stored(RECORD_1, webhooks("hasWebhookConfiguration"), RECORD_1));
        assertEquals("(recordType=shapes)", service.retrieveEventFilters().get(RECORD_1));
        WebhookConfiguration config = service.getWebhookConfig(RECORD_1);
        assertEquals(Optional.of("GET"), config.getHttpMethod());
        assertEquals(Set.of(Optional.of("X-New")), config.getHasRequestHeader().stream()
                .map(Header::getHasHeaderName).collect(Collectors.toSet()));
    }

    @Test
    void deleteConfigurationRemovesTheConfigurationAndItsHeaders() {
        // deleteConfiguration works on the caller's connection, so the test opens the transaction
        // itself. The checks after commit read through new connections and see only committed
        // data.
        try (RepositoryConnection conn = host.catalogRepository.getConnection()) {
            conn.begin();
            service.deleteConfiguration(TestCatalog.record(host, RECORD_1), conn);
            conn.commit();
        }
        assertTrue(stored(CONFIG_1, null, RECORD_1).isEmpty());
        assertTrue(stored(HEADER_1, null, RECORD_1).isEmpty());
        assertFalse(service.retrieveEventFilters().containsKey(RECORD_1));
    }
}
