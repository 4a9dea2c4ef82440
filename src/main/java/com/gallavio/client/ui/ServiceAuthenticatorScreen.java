package com.gallavio.client.ui;

import com.gallavio.client.controller.ServiceAuthenticatorScreenController;
import com.gallavio.client.services.Service;

/**
 * The screen (12) where the user connects an external service, so that items can be shared
 * with it.
 */
public interface ServiceAuthenticatorScreen extends Screen {

    /**
     * Starts the platform's authentication flow for the service; its outcome goes to the
     * listener.
     *
     * @param service the service to connect
     * @param listener told when the flow ends
     */
    public void startAuthentication(Service service,
            ServiceAuthenticatorScreenController.WebAuthenticationListener listener);
}
