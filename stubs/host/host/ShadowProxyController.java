// Stand-in for the device's WebView proxy support (Robolectric has no WebView provider):
// ProxyController.getInstance() returns a controller that records each override it is given,
// and null for each one cleared, then hands the listener to the executor as the real one does.
package host;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ProxyController.class)
public class ShadowProxyController {
    /** Every override in the order given; null where one was cleared. */
    public static final List<ProxyConfig> overrides = new ArrayList<>();

    private static final ProxyController recorder = new ProxyController() {
        @Override
        public void setProxyOverride(ProxyConfig proxyConfig, Executor executor, Runnable listener) {
            // Only records the config, unlike the real controller, which routes WebView traffic
            // through it.
            overrides.add(proxyConfig);
            executor.execute(listener);
        }

        @Override
        public void clearProxyOverride(Executor executor, Runnable listener) {
            overrides.add(null);
            executor.execute(listener);
        }
    };

    @Implementation
    public static ProxyController getInstance() {
        return recorder;
    }
}
