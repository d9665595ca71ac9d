// Stand-in for the Umeng analytics SDK's WebView bridge, an analytics service that is not rebuilt:
// a plain no-op.
package com.umeng.analytics;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MobclickAgentJSInterface {

    public MobclickAgentJSInterface(Context context, WebView webView, WebChromeClient chromeClient) {
    }
}
