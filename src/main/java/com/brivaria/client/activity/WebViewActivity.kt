/*
 * Shows one web page under a titled toolbar. start puts a title and a URL into the intent extras,
 * and onCreate reads them back under the same keys to set the toolbar and load the page. A missing
 * extra becomes an empty string rather than null.
 */
package com.brivaria.client.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebViewClient

import com.brivaria.client.R

import kotlinx.android.synthetic.main.activity_web_view.*

class WebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        initToolbar(intent.getStringExtra("title") ?: "")
        // The client keeps redirects and links inside this view instead of handing them to a
        // browser.
        mWebView.webViewClient = WebViewClient()
        mWebView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    companion object {
        fun start(context: Context, title: String, url: String) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }
}
