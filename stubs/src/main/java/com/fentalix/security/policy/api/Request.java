package com.fentalix.security.policy.api;

import java.util.List;

import org.eclipse.rdf4j.model.IRI;

/**
 * Stand-in for the host platform's authorization request.
 *
 * @param subjectIds  The subjects asking
 * @param resourceIds The resources asked for
 */
public record Request(List<IRI> subjectIds, List<IRI> resourceIds) {
}
