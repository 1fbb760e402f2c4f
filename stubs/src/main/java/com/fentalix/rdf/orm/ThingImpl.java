package com.fentalix.rdf.orm;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;

/**
 * Stand-in for the host platform's RDF object mapping: the one implementation of every mapped
 * interface, over a resource and a model. A {@link ThingFactory} puts it behind a proxy of the
 * interface, whose default methods then run against this resource and model.
 */
public class ThingImpl implements Thing, InvocationHandler {
    private final Resource resource;
    private final Model model;

    /**
     * @param resource The resource the object describes
     * @param model    The model holding its statements
     */
    public ThingImpl(Resource resource, Model model) {
        this.resource = resource;
        this.model = model;
    }

    @Override
    public Resource getResource() {
        return resource;
    }

    @Override
    public Model getModel() {
        return model;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : method.invoke(this, args);
    }
}
