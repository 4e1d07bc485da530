// Stand-in for the Kotlin Android Extensions synthetic view properties of layout activity_bookmark:
// only the views BookmarkActivity uses, each looked up by findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_bookmark

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.dorrivan.dorrivan.R
import kotlinx.android.synthetic.syntheticView

val Activity.toolbar: Toolbar get() = syntheticView(R.id.toolbar, "toolbar")
val Activity.bookmark_name: EditText get() = syntheticView(R.id.bookmark_name, "bookmark_name")
val Activity.save_btn: View get() = syntheticView(R.id.save_btn, "save_btn")
val Activity.criteria_switch: CompoundButton get() = syntheticView(R.id.criteria_switch, "criteria_switch")
