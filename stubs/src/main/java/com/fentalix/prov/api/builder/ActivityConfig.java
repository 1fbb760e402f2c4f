package com.fentalix.prov.api.builder;

import com.fentalix.jaas.api.ontologies.usermanagement.User;
import com.fentalix.ontologies.provo.Activity;
import com.fentalix.ontologies.provo.Entity;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the host platform's description of an activity to create: its classes, the user
 * associated with it and the entities it used.
 *
 * @param types        The interfaces of the activity's classes
 * @param user         The user associated with the activity
 * @param usedEntities The entities the activity used
 */
public record ActivityConfig(Set<Class<? extends Activity>> types, User user, Set<Entity> usedEntities) {

    /**
     * Builds an {@link ActivityConfig}.
     */
    public static class Builder {
        private final Set<Class<? extends Activity>> types;
        private final User user;
        private final Set<Entity> usedEntities = new HashSet<>();

        /**
         * @param types The interfaces of the activity's classes
         * @param user  The user associated with the activity
         */
        public Builder(Set<Class<? extends Activity>> types, User user) {
            this.types = types;
            this.user = user;
        }

        /**
         * @param entity An entity the activity used
         * @return This builder
         */
        public Builder usedEntity(Entity entity) {
            usedEntities.add(entity);
            return this;
        }

        /**
         * @return The {@link ActivityConfig}
         */
        public ActivityConfig build() {
            return new ActivityConfig(types, user, usedEntities);
        }
    }
}
