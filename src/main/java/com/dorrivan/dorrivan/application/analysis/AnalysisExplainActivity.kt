/*
 * Hosts an AnalysisWebView that shows the explanation for a file name passed in the launching
 * intent. The activity sets itself as the view's listener and only asks for the explanation once
 * onWebViewReady fires. Link requests open through an ACTION_VIEW intent, and JavaScript alert
 * messages appear as long toasts.
 */
package com.dorrivan.dorrivan.application.analysis

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.dorrivan.dorrivan.R

class AnalysisExplainActivity : AppCompatActivity(), AnalysisExplainWebViewListener {

    private lateinit var fileName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analysis_explain)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Without the extra, the activity finishes and returns before it becomes the listener, so
        // onWebViewReady never reaches it with fileName unset.
        fileName = intent.getStringExtra(INTENT_FILE_NAME) ?: run {
            finish()
            return
        }

        findViewById<AnalysisWebView>(R.id.web_view).listener = this
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onWebViewReady() {
        findViewById<AnalysisWebView>(R.id.web_view).executeShowExplain(fileName)
    }

    override fun onOpenUrl(url: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, url)
        startActivity(intent)
    }

    override fun onWebViewJavaScriptAlertPanel(message: String?) {
        message ?: return
        val toast = Toast.makeText(this, message, Toast.LENGTH_LONG)
        toast.show()
    }

    companion object {
        const val INTENT_FILE_NAME = "file_name"
    }
}
