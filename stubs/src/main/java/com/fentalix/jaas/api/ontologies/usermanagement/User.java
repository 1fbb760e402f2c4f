package com.fentalix.jaas.api.ontologies.usermanagement;

import com.fentalix.rdf.orm.Thing;

/**
 * Stand-in for the host platform's mapping of a user.
 */
public interface User extends Thing {
}
