/*
 * Tests the executor against a local HttpServer. The server records each request into received,
 * answers with the current status, and can hold its first answer until the test releases it. setUp
 * points the catalog's webhooks at this server, so record 1's configuration (POST, one header, a
 * bearer token) reaches it. Tests drive handleEvent or executeWebhook, read stored activities back
 * through getLatestExecution and getExecutions, and make callbacks with createCallback on the
 * activity IRI found in the last payload. Each test gets a new server and host, and tearDown stops
 * the server.
 */
package com.fentalix.webhooks.impl;

import static com.fentalix.webhooks.impl.TestCatalog.RECORD_1;
import static com.fentalix.webhooks.impl.TestCatalog.webhooks;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fentalix.catalog.api.PaginatedSearchResults;
import com.fentalix.jaas.api.ontologies.usermanagement.User;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookConfiguration;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookExecutionActivity;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.model.vocabulary.PROV;
import org.eclipse.rdf4j.model.vocabulary.RDFS;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.event.Event;

class WebhookExecutorImplTest {
    /**
     * The predicate that the callback tests check to see which issuer a callback was stored with.
     */
    private static final IRI ISSUER = webhooks("callbackIssuer");

    private record Received(String method, Headers headers, String body) {
    }

    /**
     * The server's handler threads append here while the test thread reads, hence a copy-on-write
     * list.
     */
    private final List<Received> received = new CopyOnWriteArrayList<>();
    /**
     * Has a count of one, so only the first request releases waiters; later countDowns change
     * nothing.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * The flag and the status are volatile because the test thread writes them and server threads
     * read them.
     */
    private volatile boolean gated;
    private volatile int status = 200;
    private HttpServer server;
    private WebhooksHost host;
    private WebhookExecutorImpl executor;

    @BeforeEach
    void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back below to build the webhook
        // URL. A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", exchange -> {
            // The whole request body is read before the answer is sent, so every recorded body is
            // complete.
            received.add(new Received(exchange.getRequestMethod(), exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
            arrived.countDown();
            try {
                // A gated target holds its first reply until the test opens the gate.
                assertTrue(!gated || gate.await(10, SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends no body, so every answer, including 200, is empty.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // TestCatalog puts this URL in place of the placeholder in records 1 and 2.
        host = TestCatalog.host("http://127.0.0.1:" + server.getAddress().getPort() + "/hook");
        executor = host.executor;
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    private static Event event(String recordType) {
        // Uses the record-created topic, and its recordType property is what record 1's filter
        // "(recordType=ontology)" tests.
        return new Event("com/fentalix/catalog/record/created", Map.of("recordType", recordType));
    }

    /**
     * Executes record 1's webhook and returns the activity IRI its payload carried.
     */
    private String execute() throws IOException {
        // Reads the configuration fresh each time. The activityIRI field of the last payload names
        // the activity this execution stored, and the callback and paging tests rely on it.
        executor.executeWebhook(RECORD_1, host.configurationService.getWebhookConfig(RECORD_1), event("ontology"));
        return new ObjectMapper().readTree(received.get(received.size() - 1).body()).get("activityIRI").asText();
    }

    private static HttpServletRequest request(String origin, String referer) throws IOException {
        // Each call builds a new mock whose body stream reads the bytes "done". Origin and Referer
        // vary per call, and the remote address is the last fallback for the issuer.
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getInputStream()).thenReturn(
                mock(ServletInputStream.class, delegatesTo(new ByteArrayInputStream("done".getBytes(UTF_8)))));
        when(request.getHeader("Origin")).thenReturn(origin);
        when(request.getHeader("Referer")).thenReturn(referer);
        when(request.getRemoteAddr()).thenReturn("127.0.0.1");
        return request;
    }

    @Test
    void activateLoadsTheWebhooksOntologyIntoTheProvenanceRepository() {
        try (RepositoryConnection conn = host.provRepository.getConnection()) {
            // With inference off, this subclass triple is found only if the webhooks ontology was
            // loaded into the provenance repository as stated triples.
            assertTrue(conn.hasStatement(webhooks("WebhookExecutionActivity"), RDFS.SUBCLASSOF, PROV.ACTIVITY, false));
        }
    }

    @Test
    void handleEventRunsOnlyTheWebhooksWhoseFilterMatches() {
        // "shapes" fails record 1's filter. The next event carries a matching property but a topic
        // outside catalog records, and neither event sends a request.
        executor.handleEvent(event("shapes"));
        executor.handleEvent(new Event("com/fentalix/sse/catalog", Map.of("recordType", "ontology")));
        assertTrue(received.isEmpty());
        // Record 2's filter has bad syntax: it is skipped and record 1 still runs, with a null property.
        Map<String, Object> properties = new HashMap<>(Map.of("recordType", "ontology"));
        // A HashMap is needed because Map.of rejects null values. The null property must not stop
        // record 1 from matching.
        properties.put("comment", null);
        executor.handleEvent(new Event("com/fentalix/catalog/record/created", properties));
        // Exactly one request: record 2's bad filter is skipped without stopping the others, and
        // record 3 has no configuration.
        assertEquals(1, received.size());
    }

    @Test
    void handleEventQueuesAWebhookWhileAnotherExecutesAndRunsItAfter() throws Exception {
        gated = true;
        Thread first = new Thread(() -> executor.handleEvent(event("ontology")));
        first.start();
        // Waits until the first request reaches the server, so the first execution is still
        // running when the second event arrives.
        assertTrue(arrived.await(10, SECONDS));
        executor.handleEvent(event("ontology"));
        // The second handleEvent returns without sending anything while the first is held, so its
        // webhook was queued rather than run at once.
        assertEquals(1, received.size());
        gate.countDown();
        first.join(10_000);
        // Once the gate opens and the first thread ends, the queued execution has also been sent.
        assertEquals(2, received.size());
    }

    @Test
    void executeWebhookPostsThePayloadWithHeadersAndTokenAndRecordsTheActivity() throws Exception {
        String activityIri = execute();
        Received request = received.get(0);
        assertEquals("POST", request.method());
        assertEquals("webhooks", request.headers().getFirst("X-Source"));
        // The secretToken is sent as "Bearer " plus the token in the Authorization header.
        assertEquals("Bearer s3cret", request.headers().getFirst("Authorization"));
        JsonNode payload = new ObjectMapper().readTree(request.body());
        // In the JSON payload, data is the configuration's requestBody and event holds the event's
        // properties.
        assertEquals("changed", payload.get("data").asText());
        assertEquals("ontology", payload.get("event").get("recordType").asText());

        WebhookExecutionActivity activity = executor.getLatestExecution(RECORD_1).orElseThrow();
        assertEquals(activityIri, activity.getResource().stringValue());
        // succeeded is stored as a boolean literal and responseStatus as the string "200". The
        // headers sent are stored with the activity too.
        assertEquals(Optional.of(Values.literal(true)), activity.getProperty(webhooks("succeeded")));
        Model model = activity.getModel();
        assertTrue(model.contains(null, webhooks("responseStatus"), Values.literal("200")));
        assertTrue(model.contains(null, webhooks("hasHeaderName"), Values.literal("X-Source")));
    }

    @Test
    void executeWebhookSendsGetWithoutBodyAndTakesAReplyWithoutContent() {
        // A GET sends an empty body, and a 204 answer with no content still counts as success.
        status = 204;
        WebhookConfiguration config = host.configurationService.getWebhookConfig(RECORD_1);
        // Only this in-memory configuration changes; the catalog still holds POST.
        config.setProperty(Values.literal("GET"), webhooks("httpMethod"));
        executor.executeWebhook(RECORD_1, config, event("ontology"));
        assertEquals("GET", received.get(0).method());
        assertEquals("", received.get(0).body());
        assertEquals(Optional.of(Values.literal(true)),
                executor.getLatestExecution(RECORD_1).orElseThrow().getProperty(webhooks("succeeded")));
    }

    @Test
    void executeWebhookTriesAFailingTargetUpToTheRetryLimitAndRecordsTheFailure() {
        // Every attempt gets 500, so three requests are sent. Each one stores its own connection
        // attempt with status "500", and the message reports "after 3 attempt(s)".
        status = 500;
        executor.executeWebhook(RECORD_1, host.configurationService.getWebhookConfig(RECORD_1), event("ontology"));
        assertEquals(3, received.size());

        WebhookExecutionActivity activity = executor.getLatestExecution(RECORD_1).orElseThrow();
        assertEquals(Optional.of(Values.literal(false)), activity.getProperty(webhooks("succeeded")));
        assertTrue(activity.getProperty(webhooks("activityMessage")).orElseThrow().stringValue()
                .contains("after 3 attempt(s)"));
        assertEquals(3, activity.getProperties(webhooks("hasConnectionAttempt")).size());
        assertEquals(3, activity.getModel().filter(null, webhooks("responseStatus"), Values.literal("500")).size());

        // An unsupported method fails each attempt without a request, and the next webhook still runs.
        WebhookConfiguration config = host.configurationService.getWebhookConfig(RECORD_1);
        // With PUT, no request reaches the server, so received stays at 3 while three attempts
        // store the status ERROR. Setting the status back to 200 lets the next handleEvent send a
        // fourth request, so the failed execution does not block later ones.
        config.setProperty(Values.literal("PUT"), webhooks("httpMethod"));
        executor.executeWebhook(RECORD_1, config, event("ontology"));
        assertEquals(3, executor.getLatestExecution(RECORD_1).orElseThrow().getModel()
                .filter(null, webhooks("responseStatus"), Values.literal("ERROR")).size());
        status = 200;
        executor.handleEvent(event("ontology"));
        assertEquals(4, received.size());
    }

    @Test
    void createCallbackStoresTheCallbackOfThePublisherWithItsIssuer() throws Exception {
        Resource activityIri = Values.iri(execute());
        // The executor's engineManager looks up the user named as record 1's publisher in the
        // catalog.
        User alice = executor.engineManager.retrieveUser("alice").orElseThrow();

        // The issuer is the Origin header when present. A blank Origin falls back to Referer, and
        // when both are null it falls back to the remote address. The body "done" is stored as
        // callbackBody.
        Model fromOrigin = executor.createCallback(activityIri, request("https://origin", "https://referer"), alice);
        assertTrue(fromOrigin.contains(null, ISSUER, Values.literal("https://origin")));
        assertTrue(fromOrigin.contains(null, webhooks("callbackBody"), Values.literal("done")));
        assertTrue(executor.createCallback(activityIri, request(" ", "https://referer"), alice)
                .contains(null, ISSUER, Values.literal("https://referer")));
        assertTrue(executor.createCallback(activityIri, request(null, null), alice)
                .contains(null, ISSUER, Values.literal("127.0.0.1")));

        WebhookExecutionActivity activity = executor.getLatestExecution(RECORD_1).orElseThrow();
        // All three callbacks attach to the same activity.
        assertEquals(3, activity.getProperties(webhooks("hasCallback")).size());
        assertTrue(activity.getModel().contains(null, ISSUER, Values.literal("https://origin")));
    }

    @Test
    void createCallbackRejectsAnotherUserAndAnUnknownActivity() throws Exception {
        Resource activityIri = Values.iri(execute());
        User bob = executor.engineManager.retrieveUser("bob").orElseThrow();
        // The other user does not publish record 1, so the callback is refused and no callback
        // triple is stored. An IRI that is no stored activity gives IllegalArgumentException
        // instead.
        assertThrows(IllegalAccessException.class, () -> executor.createCallback(activityIri, request(null, null), bob));
        assertTrue(executor.getLatestExecution(RECORD_1).orElseThrow().getProperties(webhooks("hasCallback")).isEmpty());

        User alice = executor.engineManager.retrieveUser("alice").orElseThrow();
        assertThrows(IllegalArgumentException.class,
                () -> executor.createCallback(Values.iri("urn:unknown"), request(null, null), alice));
    }

    @Test
    void getExecutionsPagesTheExecutionsInStartTimeOrder() throws Exception {
        List<String> started = List.of(execute(), execute(), execute());
        // An execution of another record is not one of record 1's.
        executor.executeWebhook(TestCatalog.RECORD_3, host.configurationService.getWebhookConfig(RECORD_1),
                event("ontology"));

        // Offset 0 with limit 2, ascending: a total of 3, a page size of 2, page 1, holding the
        // first two executions in start order.
        PaginatedSearchResults<WebhookExecutionActivity> first = executor.getExecutions(RECORD_1, 0, 2, "startTime", true);
        assertEquals(List.of(3, 2, 1), List.of(first.totalSize(), first.pageSize(), first.pageNumber()));
        assertEquals(started.subList(0, 2), first.page().stream().map(a -> a.getResource().stringValue()).toList());

        // Offset 2 with limit 2 is page 2. In descending order the three executions run newest to
        // oldest, so skipping two leaves only the oldest one.
        PaginatedSearchResults<WebhookExecutionActivity> last = executor.getExecutions(RECORD_1, 2, 2, "startTime", false);
        assertEquals(List.of(3, 2, 2), List.of(last.totalSize(), last.pageSize(), last.pageNumber()));
        assertEquals(List.of(started.get(0)), last.page().stream().map(a -> a.getResource().stringValue()).toList());
    }

    @Test
    void getLatestExecutionReturnsTheNewest() throws Exception {
        execute();
        // The second execution starts later, so it is the one getLatestExecution returns.
        String newest = execute();
        assertEquals(newest, executor.getLatestExecution(RECORD_1).orElseThrow().getResource().stringValue());
    }
}
