package com.fentalix.webhooks.api.ontology.webhooks;

import com.fentalix.rdf.orm.ThingFactory;

import org.osgi.service.component.annotations.Component;

/**
 * Factory of {@link ConnectionAttempt} objects.
 */
@Component(service = ConnectionAttemptFactory.class)
public class ConnectionAttemptFactory extends ThingFactory<ConnectionAttempt> {

    /**
     * Creates the factory of {@link ConnectionAttempt}.
     */
    public ConnectionAttemptFactory() {
        super(ConnectionAttempt.class, ConnectionAttempt.TYPE);
    }
}
