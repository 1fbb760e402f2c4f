package com.fentalix.webhooks.api.ontology.webhooks;

import com.fentalix.rdf.orm.ThingFactory;

import org.osgi.service.component.annotations.Component;

/**
 * Factory of {@link WebhookRecord} objects.
 */
@Component(service = WebhookRecordFactory.class)
public class WebhookRecordFactory extends ThingFactory<WebhookRecord> {

    /**
     * Creates the factory of {@link WebhookRecord}.
     */
    public WebhookRecordFactory() {
        super(WebhookRecord.class, WebhookRecord.TYPE);
    }
}
