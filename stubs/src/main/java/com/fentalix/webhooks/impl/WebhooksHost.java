package com.fentalix.webhooks.impl;

import com.fentalix.catalog.config.CatalogConfigProvider;
import com.fentalix.jaas.api.engines.EngineManager;
import com.fentalix.ontologies.provo.EntityFactory;
import com.fentalix.prov.api.ProvenanceService;
import com.fentalix.repository.api.OsgiRepository;
import com.fentalix.security.policy.api.PDP;
import com.fentalix.webhooks.api.WebhookExecutorConfig;
import com.fentalix.webhooks.api.ontology.webhooks.ConnectionAttemptFactory;
import com.fentalix.webhooks.api.ontology.webhooks.HeaderFactory;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookCallbackFactory;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookConfigurationFactory;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookExecutionActivityFactory;
import com.fentalix.webhooks.api.ontology.webhooks.WebhookRecordFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host platform's OSGi runtime: builds the catalog and provenance repositories and
 * the host services over them, creates both components, sets their references and activates them.
 * Its {@link #main(String[])} then plays the event admin.
 */
public class WebhooksHost {
    private static final Logger LOG = LoggerFactory.getLogger(WebhooksHost.class);

    /** The catalog repository. */
    public final OsgiRepository catalogRepository = new OsgiRepository();
    /** The provenance repository. */
    public final OsgiRepository provRepository = new OsgiRepository();
    /** The factory of the catalog's webhook records. */
    public final WebhookRecordFactory recordFactory = new WebhookRecordFactory();
    /** The activated configuration service. */
    public final WebhookConfigurationServiceImpl configurationService = new WebhookConfigurationServiceImpl();
    /** The activated executor. */
    public final WebhookExecutorImpl executor = new WebhookExecutorImpl();

    /**
     * Wires and activates both components over the given catalog content.
     *
     * @param catalog The catalog's content as TriG
     * @throws IOException If the content cannot be read
     */
    public WebhooksHost(InputStream catalog) throws IOException {
        try (RepositoryConnection conn = catalogRepository.getConnection()) {
            conn.add(catalog, RDFFormat.TRIG);
        }
        CatalogConfigProvider configProvider = new CatalogConfigProvider("system", catalogRepository);
        configurationService.webhookConfigurationFactory = new WebhookConfigurationFactory();
        configurationService.configProvider = configProvider;
        configurationService.start();

        WebhookExecutionActivityFactory activityFactory = new WebhookExecutionActivityFactory();
        executor.webhookConfigurationService = configurationService;
        executor.provService = new ProvenanceService(provRepository, activityFactory);
        executor.provRepository = provRepository;
        executor.entityFactory = new EntityFactory();
        executor.webhookExecutionActivityFactory = activityFactory;
        executor.configProvider = configProvider;
        executor.connectionAttemptFactory = new ConnectionAttemptFactory();
        executor.headerFactory = new HeaderFactory();
        executor.webhookCallbackFactory = new WebhookCallbackFactory();
        executor.engineManager = new EngineManager(catalogRepository);
        executor.pdp = new PDP(catalogRepository);
        // With no configuration, the runtime hands the config's declared defaults.
        executor.activate((WebhookExecutorConfig) Proxy.newProxyInstance(WebhookExecutorConfig.class.getClassLoader(),
                new Class<?>[]{WebhookExecutorConfig.class}, (proxy, method, args) -> method.getDefaultValue()));
    }

    /**
     * Starts the components over a TriG file, then hands each line of standard input,
     * {@code TOPIC key=value ...}, to the executor as an event, until input ends.
     *
     * @param args The path of the TriG file
     * @throws IOException If the file or standard input cannot be read
     */
    public static void main(String[] args) throws IOException {
        WebhooksHost host;
        try (InputStream catalog = new FileInputStream(args[0])) {
            host = new WebhooksHost(catalog);
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] words = line.trim().split("\\s+");
            Map<String, Object> properties = new HashMap<>();
            Arrays.stream(words, 1, words.length).map(word -> word.split("=", 2))
                    .forEach(pair -> properties.put(pair[0], pair.length > 1 ? pair[1] : ""));
            try {
                host.executor.handleEvent(new Event(words[0], properties));
            } catch (RuntimeException e) {
                LOG.error("Event could not be handled: {}", line, e);
            }
        }
    }
}
