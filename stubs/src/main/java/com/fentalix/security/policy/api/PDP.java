package com.fentalix.security.policy.api;

import com.fentalix.repository.api.OsgiRepository;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.vocabulary.DCTERMS;
import org.eclipse.rdf4j.repository.RepositoryConnection;

/**
 * Stand-in for the host platform's policy decision point. Its one policy: a subject may act on a
 * record whose {@code dcterms:publisher} it is in the catalog repository.
 */
public class PDP {
    private final OsgiRepository repository;

    /**
     * @param repository The catalog repository holding the records' publishers
     */
    public PDP(OsgiRepository repository) {
        this.repository = repository;
    }

    /**
     * Creates a request; this policy reads neither its actions nor attributes.
     *
     * @return The {@link Request}
     */
    public Request createRequest(List<IRI> subjectIds, Map<String, Literal> subjectAttrs, List<IRI> resourceIds,
                                 Map<String, Literal> resourceAttrs, List<IRI> actionIds,
                                 Map<String, Literal> actionAttrs) {
        return new Request(subjectIds, resourceIds);
    }

    /**
     * @param request            The request
     * @param combiningAlgorithm The policy combining algorithm; this one policy needs none
     * @return The resources of the request that a subject of it publishes
     */
    public Set<String> filter(Request request, IRI combiningAlgorithm) {
        try (RepositoryConnection conn = repository.getConnection()) {
            return request.resourceIds().stream()
                    .filter(resource -> request.subjectIds().stream()
                            .anyMatch(subject -> conn.hasStatement(resource, DCTERMS.PUBLISHER, subject, false)))
                    .map(IRI::stringValue)
                    .collect(Collectors.toSet());
        }
    }
}
