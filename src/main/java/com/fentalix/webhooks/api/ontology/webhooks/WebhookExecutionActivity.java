package com.fentalix.webhooks.api.ontology.webhooks;

import static com.fentalix.webhooks.api.ontology.webhooks.WebhookRecord.NAMESPACE;

import com.fentalix.ontologies.provo.Activity;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.util.Values;

/**
 * One execution of a webhook: the request sent, its connection attempts and the callbacks it got.
 */
public interface WebhookExecutionActivity extends Activity {

    /**
     * The IRI of the WebhookExecutionActivity class.
     */
    IRI TYPE = Values.iri(NAMESPACE, "WebhookExecutionActivity");

    /**
     * @param requestBody The payload of the request
     * @return Whether the model changed
     */
    default boolean setRequestBody(String requestBody) {
        return setProperty(Values.literal(requestBody), Values.iri(NAMESPACE, "requestBody"));
    }

    /**
     * @param requestUrl The target URL of the request
     * @return Whether the model changed
     */
    default boolean setRequestUrl(IRI requestUrl) {
        return setProperty(requestUrl, Values.iri(NAMESPACE, "requestUrl"));
    }

    /**
     * @param requestMethod The HTTP method of the request
     * @return Whether the model changed
     */
    default boolean setRequestMethod(String requestMethod) {
        return setProperty(Values.literal(requestMethod), Values.iri(NAMESPACE, "requestMethod"));
    }

    /**
     * @param succeeded Whether the execution succeeded
     * @return Whether the model changed
     */
    default boolean setSucceeded(boolean succeeded) {
        return setProperty(Values.literal(succeeded), Values.iri(NAMESPACE, "succeeded"));
    }

    /**
     * @param activityMessage A message on the outcome of the execution
     * @return Whether the model changed
     */
    default boolean setActivityMessage(String activityMessage) {
        return setProperty(Values.literal(activityMessage), Values.iri(NAMESPACE, "activityMessage"));
    }

    /**
     * @param attempt A connection attempt of the execution
     * @return Whether the model changed
     */
    default boolean addHasConnectionAttempt(ConnectionAttempt attempt) {
        return addProperty(attempt.getResource(), Values.iri(NAMESPACE, "hasConnectionAttempt"));
    }

    /**
     * @param header A header sent with the request
     * @return Whether the model changed
     */
    default boolean addHasHeader(Header header) {
        return addProperty(header.getResource(), Values.iri(NAMESPACE, "hasHeader"));
    }

    /**
     * @param callback A callback made for the execution
     * @return Whether the model changed
     */
    default boolean addHasCallback(WebhookCallback callback) {
        return addProperty(callback.getResource(), Values.iri(NAMESPACE, "hasCallback"));
    }
}
