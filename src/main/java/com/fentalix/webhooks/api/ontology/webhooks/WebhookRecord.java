package com.fentalix.webhooks.api.ontology.webhooks;

import com.fentalix.rdf.orm.Thing;

import java.util.Optional;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.util.Values;

/**
 * A catalog record of a webhook.
 */
public interface WebhookRecord extends Thing {

    /**
     * The namespace of the webhooks ontology.
     */
    String NAMESPACE = "https://mobi.solutions/ontologies/webhooks#";

    /**
     * The IRI of the WebhookRecord class.
     */
    IRI TYPE = Values.iri(NAMESPACE, "WebhookRecord");

    /**
     * @return The resource of the record's WebhookConfiguration, if it has one
     */
    default Optional<Resource> getHasWebhookConfiguration_resource() {
        return getProperty(Values.iri(NAMESPACE, "hasWebhookConfiguration"))
                .filter(Resource.class::isInstance).map(Resource.class::cast);
    }

    /**
     * @param config The WebhookConfiguration to link the record to, in place of any other
     * @return Whether the model changed
     */
    default boolean setHasWebhookConfiguration(WebhookConfiguration config) {
        return setProperty(config.getResource(), Values.iri(NAMESPACE, "hasWebhookConfiguration"));
    }
}
