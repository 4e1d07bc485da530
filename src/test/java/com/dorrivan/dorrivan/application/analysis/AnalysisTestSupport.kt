package com.dorrivan.dorrivan.application.analysis

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.loginToMain
import org.robolectric.Shadows.shadowOf
import standin.BiServer
import standin.Host

/** Logs in, opens [documentId] on the analysis screen and lets the page report itself ready. */
fun openDocument(server: BiServer, documentId: String = "/Shared/Sales.xv"): AnalysisActivity {
    loginToMain(server)
    val analysis = Host.launch<AnalysisActivity>(Intent(Host.app, AnalysisActivity::class.java)
        .putExtra(AnalysisActivity.ARG_DOCUMENT_ID, documentId))
    Host.waitUntil { analysis.title.toString().let { it.isNotEmpty() && it != analysis.getString(R.string.app_name) } }
    analysis.webView.DocumentReady("")
    Host.waitUntil { analysis.webView.lastJs == "Dorrivan.Mobile.DocumentViewer.Instance().ShowDocumentID('$documentId');" }
    return analysis
}

val Activity.webView: AnalysisWebView get() = findViewById(R.id.web_view)

/** The last script the screen evaluated in the web view (the page's side of the bridge). */
val AnalysisWebView.lastJs: String? get() = shadowOf(this).lastEvaluatedJavascript

/** The first shown view under [root] whose text is [text]. */
fun viewWithText(root: View, text: String): View? = when {
    root is TextView && root.text.toString() == text && root.isShown -> root
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewWithText(root.getChildAt(it), text) }
    else -> null
}

/** Taps the row (the clickable ancestor) showing [text], once it is shown. */
fun tapText(root: () -> View, text: String) {
    Host.waitUntil { viewWithText(root(), text) != null }
    var view: View? = viewWithText(root(), text)
    while (view != null && !view.isClickable) view = view.parent as? View
    view!!.performClick()
}
