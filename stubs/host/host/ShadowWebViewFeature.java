// Stand-in for the device's WebView feature support (Robolectric has no WebView provider): the
// proxy override is the one feature this WebView offers.
package host;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
    @Implementation
    public static boolean isFeatureSupported(String feature) {
        return WebViewFeature.PROXY_OVERRIDE.equals(feature);
    }
}
