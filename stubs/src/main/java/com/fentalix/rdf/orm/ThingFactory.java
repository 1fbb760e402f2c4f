package com.fentalix.rdf.orm;

import java.lang.reflect.Proxy;
import java.util.Optional;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.vocabulary.RDF;

/**
 * Stand-in for the host platform's RDF object mapping: creates and finds objects of one RDF class.
 *
 * @param <T> The interface of the RDF class
 */
public class ThingFactory<T extends Thing> {
    private final Class<T> type;
    private final IRI typeIri;

    /**
     * @param type    The interface of the RDF class
     * @param typeIri The IRI of the RDF class
     */
    public ThingFactory(Class<T> type, IRI typeIri) {
        this.type = type;
        this.typeIri = typeIri;
    }

    /**
     * @return The interface of the RDF class
     */
    public Class<T> getType() {
        return type;
    }

    /**
     * Creates a new object in a new model.
     *
     * @param resource The resource of the new object
     * @return The new object, typed with the RDF class
     */
    public T createNew(Resource resource) {
        return createNew(resource, new LinkedHashModel());
    }

    /**
     * Creates a new object in the given model.
     *
     * @param resource The resource of the new object
     * @param model    The model to hold its statements; the type statement is added to it
     * @return The new object
     */
    public T createNew(Resource resource, Model model) {
        model.add(resource, RDF.TYPE, typeIri);
        return wrap(resource, model);
    }

    /**
     * Finds an object in a model.
     *
     * @param resource The resource of the object
     * @param model    The model to look in
     * @return The object, if the model types the resource with the RDF class
     */
    public Optional<T> getExisting(Resource resource, Model model) {
        return model.contains(resource, RDF.TYPE, typeIri) ? Optional.of(wrap(resource, model)) : Optional.empty();
    }

    private T wrap(Resource resource, Model model) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                new ThingImpl(resource, model)));
    }
}
