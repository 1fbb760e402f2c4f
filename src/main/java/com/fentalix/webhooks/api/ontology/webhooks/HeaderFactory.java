package com.fentalix.webhooks.api.ontology.webhooks;

import com.fentalix.rdf.orm.ThingFactory;

import org.osgi.service.component.annotations.Component;

/**
 * Factory of {@link Header} objects.
 */
@Component(service = HeaderFactory.class)
public class HeaderFactory extends ThingFactory<Header> {

    /**
     * Creates the factory of {@link Header}.
     */
    public HeaderFactory() {
        super(Header.class, Header.TYPE);
    }
}
