package com.fentalix.webhooks.api.ontology.webhooks;

import com.fentalix.rdf.orm.ThingFactory;

import org.osgi.service.component.annotations.Component;

/**
 * Factory of {@link WebhookConfiguration} objects.
 */
@Component(service = WebhookConfigurationFactory.class)
public class WebhookConfigurationFactory extends ThingFactory<WebhookConfiguration> {

    /**
     * Creates the factory of {@link WebhookConfiguration}.
     */
    public WebhookConfigurationFactory() {
        super(WebhookConfiguration.class, WebhookConfiguration.TYPE);
    }
}
