// Stand-in for the Kotlin Android Extensions synthetic view properties of layout
// activity_criteria_hierarchy: only the views CriteriaHierarchyActivity uses, each looked up by
// findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_criteria_hierarchy

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import kotlinx.android.synthetic.syntheticView
import me.dm7.barcodescanner.zxing.ZXingScannerView

val Activity.toolbar: Toolbar get() = syntheticView(R.id.toolbar, "toolbar")
val Activity.segment_control: View get() = syntheticView(R.id.segment_control, "segment_control")
val Activity.fab_apply: View get() = syntheticView(R.id.fab_apply, "fab_apply")
val Activity.btn_dynamic: View get() = syntheticView(R.id.btn_dynamic, "btn_dynamic")
val Activity.toggle_criteria_button: TextView get() = syntheticView(R.id.toggle_criteria_button, "toggle_criteria_button")
val Activity.scanner_view: ZXingScannerView get() = syntheticView(R.id.scanner_view, "scanner_view")
val Activity.criteria_hierarchy_list: RecyclerView get() = syntheticView(R.id.criteria_hierarchy_list, "criteria_hierarchy_list")
val Activity.criteria_progress: View get() = syntheticView(R.id.criteria_progress, "criteria_progress")
