package com.fentalix.ontologies.provo;

import com.fentalix.rdf.orm.Thing;

import java.time.OffsetDateTime;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.model.vocabulary.PROV;

/**
 * Stand-in for the host platform's mapping of {@code prov:Activity}.
 */
public interface Activity extends Thing {

    /**
     * @return The resources of the entities the activity used ({@code prov:used})
     */
    default Set<Resource> getUsed_resource() {
        return getProperties(PROV.USED).stream().filter(Resource.class::isInstance).map(Resource.class::cast)
                .collect(Collectors.toSet());
    }

    /**
     * @param time A start time of the activity ({@code prov:startedAtTime})
     * @return Whether the model changed
     */
    default boolean addStartedAtTime(OffsetDateTime time) {
        return addProperty(Values.literal(time), PROV.STARTED_AT_TIME);
    }

    /**
     * @param time An end time of the activity ({@code prov:endedAtTime})
     * @return Whether the model changed
     */
    default boolean addEndedAtTime(OffsetDateTime time) {
        return addProperty(Values.literal(time), PROV.ENDED_AT_TIME);
    }
}
