package com.fentalix.prov.api;

import com.fentalix.exception.MobiException;
import com.fentalix.repository.api.OsgiRepository;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFFormat;

/**
 * Stand-in for the host platform's loader of provenance ontologies.
 */
public final class ProvOntologyLoader {

    private ProvOntologyLoader() {
    }

    /**
     * Parses a Turtle ontology into a repository.
     *
     * @param repository The repository to load the ontology into
     * @param ontology   The Turtle content
     */
    public static void loadOntology(OsgiRepository repository, InputStream ontology) {
        try (RepositoryConnection conn = repository.getConnection(); ontology) {
            conn.add(ontology, RDFFormat.TURTLE);
        } catch (IOException e) {
            throw new MobiException("Could not load ontology", e);
        }
    }
}
