package com.fentalix.ontologies.provo;

import com.fentalix.rdf.orm.ThingFactory;

import org.eclipse.rdf4j.model.vocabulary.PROV;
import org.osgi.service.component.annotations.Component;

/**
 * Stand-in for the host platform's factory of {@link Entity} objects.
 */
@Component(service = EntityFactory.class)
public class EntityFactory extends ThingFactory<Entity> {

    /**
     * Creates the factory of {@code prov:Entity}.
     */
    public EntityFactory() {
        super(Entity.class, PROV.ENTITY);
    }
}
