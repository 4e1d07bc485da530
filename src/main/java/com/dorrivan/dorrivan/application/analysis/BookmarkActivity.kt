/*
 * Lets the user name and save a bookmark for a document whose server id arrives in the intent.
 * onCreate closes the screen when that id is missing, prefills the name field from the id, and
 * routes the keyboard's done or Enter action and the save button to saveBookmark. saveBookmark
 * builds the bookmark's server id from the bookmarks folder and the typed name, then sends it with
 * the criteria switch state through DocumentService. The request's subscription is kept in
 * disposable so onDestroy can dispose it.
 */
package com.dorrivan.dorrivan.application.analysis

import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorrivan.dorrivan.R
import com.dorrivan.dorrivan.extensions.dorrivanError
import com.dorrivan.dorrivan.networking.services.DocumentService
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import kotlinx.android.synthetic.main.activity_bookmark.*
import org.jetbrains.anko.AnkoLogger

class BookmarkActivity : AppCompatActivity(), AnkoLogger {

    companion object {
        const val INTENT_DOCUMENT_SERVER_ID = "document_server_id"
    }

    private val documentService by lazy { DocumentService() }
    /**
     * Holds the latest save request's subscription; each save overwrites the reference.
     */
    private var disposable: Disposable? = null
    private var documentServerId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bookmark)

        setSupportActionBar(toolbar)

        documentServerId = intent.getStringExtra(INTENT_DOCUMENT_SERVER_ID)
        if (documentServerId == null) {
            finish()
            return
        }
        // The last path segment of the document id is used as the default bookmark name
        val documentName = documentServerId?.split("/")?.last()?.let { File(it) }

        // For an id such as "a/b/Report.xlsx" the field starts as "Report".
        bookmark_name.setText(documentName?.nameWithoutExtension)
        bookmark_name.setOnEditorActionListener { _, actionId, event ->
            when (actionId) {
                // IME_NULL covers Enter from a hardware keyboard, which comes as a key down and a key
                // up: only the down saves. Returning true consumes the key.
                EditorInfo.IME_ACTION_DONE, EditorInfo.IME_NULL -> {
                    // A soft keyboard's done action usually comes with a null event, which is not
                    // ACTION_UP, so it saves.
                    if (event?.action != KeyEvent.ACTION_UP) saveBookmark()
                    return@setOnEditorActionListener true
                }
                else -> false
            }
        }

        save_btn.setOnClickListener { saveBookmark() }
        bookmark_name.requestFocus()

    }

    private fun saveBookmark() {
        val bookmarkName = bookmark_name.text.toString()
        val includeCriteria = criteria_switch.isChecked

        // An empty name sends nothing and refocuses the field; a name of only spaces is not empty
        // and is sent.
        if (bookmarkName.isEmpty()) {
            bookmark_name.requestFocus()
            return
        }

        // If no bookmarks folder or folder server id is available, nothing is sent and the screen
        // stays open.
        com.dorrivan.dorrivan.realmmodels.File.bookmarksFolder()?.apply {
            val folderServerId = serverId ?: return@apply
            // No separator is inserted, so for folder id "F/" and name "Q1" the result is "F/Q1".
            val bookmarkServerId = "${folderServerId}$bookmarkName"
            // Success closes the screen; failure shows the dorrivanError text, reports the
            // exception to Crashlytics and leaves the screen open for another try.
            disposable = documentService.saveBookmark(bookmarkServerId, includeCriteria).subscribe({
                finish()
            }, {
                val errorMessage = it.dorrivanError
                Toast.makeText(this@BookmarkActivity, errorMessage, Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(it)
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops the success and error callbacks from running after the activity is
        // destroyed.
        disposable?.dispose()
    }
}
