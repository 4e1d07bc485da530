// Stand-in for the Kotlin Android Extensions synthetic view properties of layout activity_servers:
// only the views ServersActivity uses, each looked up by findViewById on the Activity.
package kotlinx.android.synthetic.main.activity_servers

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dorrivan.dorrivan.R
import kotlinx.android.synthetic.syntheticView

val Activity.toolbar: Toolbar get() = syntheticView(R.id.toolbar, "toolbar")
val Activity.server_list: RecyclerView get() = syntheticView(R.id.server_list, "server_list")
val Activity.add_server_btn: View get() = syntheticView(R.id.add_server_btn, "add_server_btn")
