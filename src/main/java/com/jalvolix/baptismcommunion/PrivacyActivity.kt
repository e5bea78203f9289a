/*
 * Shows the privacy policy page in a full-screen WebView with JavaScript turned on. Load errors
 * from either WebViewClient callback appear as a short Toast that shows the error description.
 */
package com.jalvolix.baptismcommunion

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class PrivacyActivity : AppCompatActivity() {
    private var mWebview: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mWebview = WebView(this)
        mWebview?.getSettings()?.setJavaScriptEnabled(true)
        // Inside the anonymous WebViewClient, `this` means the client, so the activity is captured
        // here to serve as the Toast's context.
        val activity: Activity = this
        mWebview?.setWebViewClient(object: WebViewClient() {
            // This older error callback produces the Toast, so both error paths end up with the
            // same message.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show()
            }

            // The request-based error callback turns its WebResourceError into plain values and
            // forwards them to the older overload above.
            override fun onReceivedError(view: WebView, req: WebResourceRequest, rerr: WebResourceError) {
                onReceivedError(view, rerr.errorCode, rerr.description.toString(), req.url.toString())
            }
        })
        mWebview?.loadUrl("https://privacy-policy.example/home")
        // The WebView is built in code and becomes the whole content view; no layout file is used.
        setContentView(mWebview)
    }
}
