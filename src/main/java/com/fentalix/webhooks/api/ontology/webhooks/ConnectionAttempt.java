package com.fentalix.webhooks.api.ontology.webhooks;

import static com.fentalix.webhooks.api.ontology.webhooks.WebhookRecord.NAMESPACE;

import com.fentalix.rdf.orm.Thing;

import java.time.OffsetDateTime;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.util.Values;

/**
 * One attempt to send the request of a webhook execution, and its response.
 */
public interface ConnectionAttempt extends Thing {

    /**
     * The IRI of the ConnectionAttempt class.
     */
    IRI TYPE = Values.iri(NAMESPACE, "ConnectionAttempt");

    /**
     * @param time When the request was sent
     * @return Whether the model changed
     */
    default boolean setRequestTimestamp(OffsetDateTime time) {
        return setProperty(Values.literal(time), Values.iri(NAMESPACE, "requestTimestamp"));
    }

    /**
     * @param time When the response, or the error, came
     * @return Whether the model changed
     */
    default boolean setResponseTimestamp(OffsetDateTime time) {
        return setProperty(Values.literal(time), Values.iri(NAMESPACE, "responseTimestamp"));
    }

    /**
     * @param status The HTTP status code of the response, or ERROR
     * @return Whether the model changed
     */
    default boolean setResponseStatus(String status) {
        return setProperty(Values.literal(status), Values.iri(NAMESPACE, "responseStatus"));
    }

    /**
     * @param body The body of the response, or the error message
     * @return Whether the model changed
     */
    default boolean setResponseBody(String body) {
        return setProperty(Values.literal(body), Values.iri(NAMESPACE, "responseBody"));
    }

    /**
     * @param header A header of the response
     * @return Whether the model changed
     */
    default boolean addHasResponseHeader(Header header) {
        return addProperty(header.getResource(), Values.iri(NAMESPACE, "hasResponseHeader"));
    }
}
