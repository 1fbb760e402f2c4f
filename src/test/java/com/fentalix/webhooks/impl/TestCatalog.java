package com.fentalix.webhooks.impl;

import com.fentalix.webhooks.api.ontology.webhooks.WebhookRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.repository.RepositoryConnection;

/**
 * Catalog data of the tests: record 1 POSTs to a URL with a header and a bearer token, record 2 has a
 * filter of bad syntax, record 3 has no configuration. All are published by alice; bob publishes none.
 */
final class TestCatalog {
    static final IRI RECORD_1 = Values.iri("urn:record1");
    static final IRI RECORD_2 = Values.iri("urn:record2");
    static final IRI RECORD_3 = Values.iri("urn:record3");
    static final IRI CONFIG_1 = Values.iri("urn:config1");
    static final IRI HEADER_1 = Values.iri("urn:header1");
    static final String FILTER_1 = "(recordType=ontology)";

    private TestCatalog() {
    }

    static IRI webhooks(String localName) {
        return Values.iri(WebhookRecord.NAMESPACE, localName);
    }

    /**
     * Wires the components over the test catalog, the webhooks of which target the given URL.
     */
    static WebhooksHost host(String url) throws IOException {
        String trig = """
                @prefix w: <https://mobi.solutions/ontologies/webhooks#> .
                @prefix dcterms: <http://purl.org/dc/terms/> .
                @prefix um: <http://fentalix.com/ontologies/user/management#> .
                <urn:alice> um:username "alice" .
                <urn:bob> um:username "bob" .
                <urn:record1> {
                    <urn:record1> a w:WebhookRecord ; dcterms:publisher <urn:alice> ;
                        w:hasWebhookConfiguration <urn:config1> .
                    <urn:config1> a w:WebhookConfiguration ; w:url "URL" ; w:httpMethod "POST" ;
                        w:eventFilter "(recordType=ontology)" ; w:requestBody "changed" ; w:secretToken "s3cret" ;
                        w:hasRequestHeader <urn:header1> .
                    <urn:header1> a w:Header ; w:hasHeaderName "X-Source" ; w:hasHeaderValue "webhooks" .
                }
                <urn:record2> {
                    <urn:record2> a w:WebhookRecord ; dcterms:publisher <urn:alice> ;
                        w:hasWebhookConfiguration <urn:config2> .
                    <urn:config2> a w:WebhookConfiguration ; w:url "URL" ; w:httpMethod "POST" ;
                        w:eventFilter "(recordType=" .
                }
                <urn:record3> {
                    <urn:record3> a w:WebhookRecord ; dcterms:publisher <urn:alice> .
                }
                """.replace("URL", url);
        return new WebhooksHost(new ByteArrayInputStream(trig.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Reads a webhook record from its graph in the catalog, as a caller of the service would.
     */
    static WebhookRecord record(WebhooksHost host, IRI recordIri) {
        try (RepositoryConnection conn = host.catalogRepository.getConnection()) {
            return host.recordFactory.getExisting(recordIri,
                    QueryResults.asModel(conn.getStatements(recordIri, null, null, recordIri))).orElseThrow();
        }
    }
}
