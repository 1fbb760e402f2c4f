package com.fentalix.jaas.api.engines;

import com.fentalix.jaas.api.ontologies.usermanagement.User;
import com.fentalix.rdf.orm.ThingFactory;
import com.fentalix.repository.api.OsgiRepository;

import java.util.Optional;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryResult;

/**
 * Stand-in for the host platform's user engines: finds users by the username triples of a
 * repository.
 */
public class EngineManager {
    private static final IRI USERNAME = Values.iri("http://fentalix.com/ontologies/user/management#username");
    private final ThingFactory<User> userFactory =
            new ThingFactory<>(User.class, Values.iri("http://fentalix.com/ontologies/user/management#User"));
    private final OsgiRepository repository;

    /**
     * @param repository The repository holding the users' username triples
     */
    public EngineManager(OsgiRepository repository) {
        this.repository = repository;
    }

    /**
     * @param username The username to look up
     * @return The user with that username, if there is one
     */
    public Optional<User> retrieveUser(String username) {
        try (RepositoryConnection conn = repository.getConnection();
             RepositoryResult<Statement> result = conn.getStatements(null, USERNAME, Values.literal(username))) {
            return result.stream().findFirst().map(stmt -> userFactory.createNew(stmt.getSubject()));
        }
    }
}
