// Stand-in for Adblock Plus's AdblockWebView (the library is not served): a WebView that
// inflates from layouts and blocks nothing.
package org.adblockplus.libadblockplus.android.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class AdblockWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
