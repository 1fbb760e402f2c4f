package com.fentalix.repository.api;

import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;

/**
 * Stand-in for the host platform's repository service: an in-memory RDF4J repository.
 */
public class OsgiRepository extends SailRepository {

    /**
     * Creates an empty in-memory repository.
     */
    public OsgiRepository() {
        super(new MemoryStore());
    }
}
