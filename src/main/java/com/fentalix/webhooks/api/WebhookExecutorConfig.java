package com.fentalix.webhooks.api;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

/**
 * Configuration of the WebhookExecutor.
 */
@ObjectClassDefinition(name = "Webhook Executor", description = "Configuration of the webhook executor")
public @interface WebhookExecutorConfig {

    /**
     * @return The connect timeout of webhook requests in milliseconds
     */
    @AttributeDefinition(name = "Connection Timeout", description = "Connect timeout of webhook requests in milliseconds")
    int connectionTimeout() default 5000;

    /**
     * @return The number of times a webhook request is tried
     */
    @AttributeDefinition(name = "Retry Limit", description = "Number of times a webhook request is tried")
    int retryLimit() default 3;
}
