package com.fentalix.ontologies.provo;

import com.fentalix.rdf.orm.Thing;

/**
 * Stand-in for the host platform's mapping of {@code prov:Entity}.
 */
public interface Entity extends Thing {
}
