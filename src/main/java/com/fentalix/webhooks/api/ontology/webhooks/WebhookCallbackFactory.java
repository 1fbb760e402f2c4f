package com.fentalix.webhooks.api.ontology.webhooks;

import com.fentalix.rdf.orm.ThingFactory;

import org.osgi.service.component.annotations.Component;

/**
 * Factory of {@link WebhookCallback} objects.
 */
@Component(service = WebhookCallbackFactory.class)
public class WebhookCallbackFactory extends ThingFactory<WebhookCallback> {

    /**
     * Creates the factory of {@link WebhookCallback}.
     */
    public WebhookCallbackFactory() {
        super(WebhookCallback.class, WebhookCallback.TYPE);
    }
}
