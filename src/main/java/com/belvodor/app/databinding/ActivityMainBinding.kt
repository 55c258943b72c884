package com.belvodor.app.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import com.belvodor.app.R

/** View binding for res/layout/activity_main.xml, written as the Gradle plugin would generate it. */
class ActivityMainBinding private constructor(val root: WebView, val webView: WebView) {

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val view = inflater.inflate(R.layout.activity_main, null, false) as WebView
            return ActivityMainBinding(view, view)
        }
    }
}
