package com.fentalix.webhooks.api.ontology.webhooks;

import static com.fentalix.webhooks.api.ontology.webhooks.WebhookRecord.NAMESPACE;

import com.fentalix.rdf.orm.Thing;

import java.time.OffsetDateTime;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.util.Values;

/**
 * A callback request made for a webhook execution.
 */
public interface WebhookCallback extends Thing {

    /**
     * The IRI of the WebhookCallback class.
     */
    IRI TYPE = Values.iri(NAMESPACE, "WebhookCallback");

    /**
     * @param time When the callback came
     * @return Whether the model changed
     */
    default boolean setCallbackFireTime(OffsetDateTime time) {
        return setProperty(Values.literal(time), Values.iri(NAMESPACE, "callbackFireTime"));
    }

    /**
     * @param body The body of the callback request
     * @return Whether the model changed
     */
    default boolean setCallbackBody(String body) {
        return setProperty(Values.literal(body), Values.iri(NAMESPACE, "callbackBody"));
    }

    /**
     * @param issuer Who made the callback
     * @return Whether the model changed
     */
    default boolean setCallbackIssuer(String issuer) {
        return setProperty(Values.literal(issuer), Values.iri(NAMESPACE, "callbackIssuer"));
    }
}
