package com.fentalix.rdf.orm;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;

/**
 * Stand-in for the host platform's RDF object mapping: a resource described by the statements of a
 * model. Every property is read and written in that model.
 */
public interface Thing {

    /**
     * @return The resource this object describes
     */
    Resource getResource();

    /**
     * @return The model holding the statements of this object
     */
    Model getModel();

    /**
     * Reads every value of a property.
     *
     * @param predicate The IRI of the property
     * @return The values of the property, empty when it has none
     */
    default Set<Value> getProperties(IRI predicate) {
        return new LinkedHashSet<>(getModel().filter(getResource(), predicate, null).objects());
    }

    /**
     * Reads one value of a property.
     *
     * @param predicate The IRI of the property
     * @return The first value of the property, if it has one
     */
    default Optional<Value> getProperty(IRI predicate) {
        return getProperties(predicate).stream().findFirst();
    }

    /**
     * Replaces every value of a property with the given value.
     *
     * @param value     The new value
     * @param predicate The IRI of the property
     * @return Whether the model changed
     */
    default boolean setProperty(Value value, IRI predicate) {
        getModel().remove(getResource(), predicate, null);
        return addProperty(value, predicate);
    }

    /**
     * Adds a value to a property.
     *
     * @param value     The value to add
     * @param predicate The IRI of the property
     * @return Whether the model changed
     */
    default boolean addProperty(Value value, IRI predicate) {
        return getModel().add(getResource(), predicate, value);
    }
}
