// Stand-in for the Kotlin Android Extensions synthetic view properties of layout
// activity_select_language: only the views SelectLanguageActivity uses, each looked up by
// findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_select_language

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import kotlinx.android.synthetic.syntheticView

val Activity.toolbar: Toolbar get() = syntheticView(R.id.toolbar, "toolbar")
val Activity.language_list: RecyclerView get() = syntheticView(R.id.language_list, "language_list")
