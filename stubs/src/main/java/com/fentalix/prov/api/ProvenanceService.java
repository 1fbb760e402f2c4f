package com.fentalix.prov.api;

import com.fentalix.ontologies.provo.Activity;
import com.fentalix.prov.api.builder.ActivityConfig;
import com.fentalix.rdf.orm.ThingFactory;
import com.fentalix.repository.api.OsgiRepository;

import java.util.Optional;
import java.util.UUID;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.model.vocabulary.PROV;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.query.QueryResults;
import org.eclipse.rdf4j.repository.RepositoryConnection;

/**
 * Stand-in for the host platform's provenance service: creates activities and stores them in the
 * provenance repository.
 */
public class ProvenanceService {
    private final OsgiRepository repository;
    private final ThingFactory<? extends Activity> activityFactory;
    private final ThingFactory<Activity> genericFactory = new ThingFactory<>(Activity.class, PROV.ACTIVITY);

    /**
     * @param repository      The provenance repository
     * @param activityFactory The factory of the activity class this service creates
     */
    public ProvenanceService(OsgiRepository repository, ThingFactory<? extends Activity> activityFactory) {
        this.repository = repository;
        this.activityFactory = activityFactory;
    }

    /**
     * Creates a new activity, not yet stored, associated with the config's user and using its
     * entities.
     *
     * @param config The {@link ActivityConfig} naming the activity's class
     * @return The new activity, an instance of the class the config names
     */
    public Activity createActivity(ActivityConfig config) {
        if (!config.types().contains(activityFactory.getType())) {
            throw new IllegalArgumentException("No factory for activity types " + config.types());
        }
        Activity activity = activityFactory.createNew(
                Values.iri("http://fentalix.com/activities/" + UUID.randomUUID()));
        activity.addProperty(PROV.ACTIVITY, RDF.TYPE);
        activity.addProperty(config.user().getResource(), PROV.WAS_ASSOCIATED_WITH);
        config.usedEntities().forEach(entity -> {
            activity.addProperty(entity.getResource(), PROV.USED);
            activity.getModel().addAll(entity.getModel());
        });
        return activity;
    }

    /**
     * Stores an activity's model.
     *
     * @param activity The activity to store
     */
    public void addActivity(Activity activity) {
        try (RepositoryConnection conn = repository.getConnection()) {
            conn.add(activity.getModel());
        }
    }

    /**
     * Replaces the stored statements of every subject of the activity's model with that model.
     *
     * @param activity The activity to update
     */
    public void updateActivity(Activity activity) {
        Model model = activity.getModel();
        try (RepositoryConnection conn = repository.getConnection()) {
            conn.begin();
            model.subjects().forEach(subject -> conn.remove(subject, null, null));
            conn.add(model);
            conn.commit();
        }
    }

    /**
     * Reads a stored activity.
     *
     * @param activityIri The IRI of the activity
     * @return The activity with its own statements, if one is stored under the IRI
     */
    public Optional<Activity> getActivity(Resource activityIri) {
        try (RepositoryConnection conn = repository.getConnection()) {
            Model model = QueryResults.asModel(conn.getStatements(activityIri, null, null));
            return genericFactory.getExisting(activityIri, model);
        }
    }

    /**
     * @return A new connection to the provenance repository
     */
    public RepositoryConnection getConnection() {
        return repository.getConnection();
    }
}
