// Shared helper of the kotlinx.android.synthetic stand-ins (the Kotlin Android Extensions view
// properties, written for this build): looks a view up in an Activity's content by id.
package kotlinx.android.synthetic

import android.app.Activity
import android.view.View

/** The view with [id] in this Activity, cast to [T]; a missing view throws naming [name]. */
internal inline fun <reified T : View> Activity.syntheticView(id: Int, name: String): T =
    findViewById<T>(id) ?: throw NullPointerException("No view with id R.id.$name in ${javaClass.simpleName}'s layout")
