/*
 * Stand-in for the WebView package's service worker controller, which Robolectric lacks
 * (ServiceWorkerController.getInstance needs a WebView provider). Capacitor only hands it the client
 * that serves the app's assets; this host runs no service workers, so the client goes unused.
 */
package study.haru.korean.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class HostServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Gives null settings and ignores the client, where Android gives real settings and uses
        // the client.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
