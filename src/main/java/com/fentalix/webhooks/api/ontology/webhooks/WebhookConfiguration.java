package com.fentalix.webhooks.api.ontology.webhooks;

import static com.fentalix.webhooks.api.ontology.webhooks.WebhookRecord.NAMESPACE;

import com.fentalix.rdf.orm.Thing;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.util.Values;

/**
 * The configuration of a webhook: the request it sends and the event filter that triggers it.
 */
public interface WebhookConfiguration extends Thing {

    /**
     * The IRI of the WebhookConfiguration class.
     */
    IRI TYPE = Values.iri(NAMESPACE, "WebhookConfiguration");

    /**
     * @return The LDAP-style filter that events must match
     */
    default Optional<String> getEventFilter() {
        return getProperty(Values.iri(NAMESPACE, "eventFilter")).map(Value::stringValue);
    }

    /**
     * @return The target URL of the request
     */
    default Optional<String> getUrl() {
        return getProperty(Values.iri(NAMESPACE, "url")).map(Value::stringValue);
    }

    /**
     * @return The HTTP method of the request, GET or POST
     */
    default Optional<String> getHttpMethod() {
        return getProperty(Values.iri(NAMESPACE, "httpMethod")).map(Value::stringValue);
    }

    /**
     * @return The data sent in the request payload
     */
    default Optional<String> getRequestBody() {
        return getProperty(Values.iri(NAMESPACE, "requestBody")).map(Value::stringValue);
    }

    /**
     * @return The token sent as the bearer token of the request
     */
    default Optional<String> getSecretToken() {
        return getProperty(Values.iri(NAMESPACE, "secretToken")).map(Value::stringValue);
    }

    /**
     * @return The headers sent with the request
     */
    default Set<Header> getHasRequestHeader() {
        HeaderFactory headerFactory = new HeaderFactory();
        return getProperties(Values.iri(NAMESPACE, "hasRequestHeader")).stream()
                .filter(Resource.class::isInstance)
                .flatMap(header -> headerFactory.getExisting((Resource) header, getModel()).stream())
                .collect(Collectors.toSet());
    }
}
