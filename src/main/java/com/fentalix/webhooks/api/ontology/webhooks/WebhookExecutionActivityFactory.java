package com.fentalix.webhooks.api.ontology.webhooks;

import com.fentalix.rdf.orm.ThingFactory;

import org.osgi.service.component.annotations.Component;

/**
 * Factory of {@link WebhookExecutionActivity} objects.
 */
@Component(service = WebhookExecutionActivityFactory.class)
public class WebhookExecutionActivityFactory extends ThingFactory<WebhookExecutionActivity> {

    /**
     * Creates the factory of {@link WebhookExecutionActivity}.
     */
    public WebhookExecutionActivityFactory() {
        super(WebhookExecutionActivity.class, WebhookExecutionActivity.TYPE);
    }
}
