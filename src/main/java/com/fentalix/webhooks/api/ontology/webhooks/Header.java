package com.fentalix.webhooks.api.ontology.webhooks;

import static com.fentalix.webhooks.api.ontology.webhooks.WebhookRecord.NAMESPACE;

import com.fentalix.rdf.orm.Thing;

import java.util.Optional;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.util.Values;

/**
 * An HTTP header: a name and a value.
 */
public interface Header extends Thing {

    /**
     * The IRI of the Header class.
     */
    IRI TYPE = Values.iri(NAMESPACE, "Header");

    /**
     * @return The name of the header
     */
    default Optional<String> getHasHeaderName() {
        return getProperty(Values.iri(NAMESPACE, "hasHeaderName")).map(Value::stringValue);
    }

    /**
     * @param name The name of the header
     * @return Whether the model changed
     */
    default boolean setHasHeaderName(String name) {
        return setProperty(Values.literal(name), Values.iri(NAMESPACE, "hasHeaderName"));
    }

    /**
     * @return The value of the header
     */
    default Optional<String> getHasHeaderValue() {
        return getProperty(Values.iri(NAMESPACE, "hasHeaderValue")).map(Value::stringValue);
    }

    /**
     * @param value The value of the header
     * @return Whether the model changed
     */
    default boolean setHasHeaderValue(String value) {
        return setProperty(Values.literal(value), Values.iri(NAMESPACE, "hasHeaderValue"));
    }
}
