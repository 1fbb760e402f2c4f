package com.fentalix.persistence.utils;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Stand-in for the host platform's helpers that read the bindings of a query result.
 */
public final class Bindings {

    private Bindings() {
    }

    /**
     * @param bindings    A query result row
     * @param bindingName The name of the binding
     * @return The bound resource
     * @throws IllegalStateException If the binding is unbound or not a resource
     */
    public static Resource requiredResource(BindingSet bindings, String bindingName) {
        return required(bindings, bindingName, Resource.class);
    }

    /**
     * @param bindings    A query result row
     * @param bindingName The name of the binding
     * @return The bound literal
     * @throws IllegalStateException If the binding is unbound or not a literal
     */
    public static Literal requiredLiteral(BindingSet bindings, String bindingName) {
        return required(bindings, bindingName, Literal.class);
    }

    private static <T extends Value> T required(BindingSet bindings, String bindingName, Class<T> kind) {
        Value value = bindings.getValue(bindingName);
        if (!kind.isInstance(value)) {
            throw new IllegalStateException("Binding " + bindingName + " is not a bound " + kind.getSimpleName());
        }
        return kind.cast(value);
    }
}
