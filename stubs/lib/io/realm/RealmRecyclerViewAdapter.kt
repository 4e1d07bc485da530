// Stand-in for RealmRecyclerViewAdapter from Realm's android-adapters, written for this build over
// the in-memory store's RealmResults. With autoUpdate it redraws everything (notifyDataSetChanged)
// after each commit of the store, as the store does not say which rows changed.
package io.realm

import androidx.recyclerview.widget.RecyclerView

abstract class RealmRecyclerViewAdapter<T : RealmObject, S : RecyclerView.ViewHolder>(
    private var data: OrderedRealmCollection<T>?,
    private val autoUpdate: Boolean
) : RecyclerView.Adapter<S>() {

    private val listener = OrderedRealmCollectionChangeListener<RealmResults<T>> { _, _ -> notifyDataSetChanged() }

    override fun getItemCount() = data?.size ?: 0

    fun getItem(index: Int): T? = data?.get(index)

    /** Shows [data] instead (listening to it rather than the old data when auto-updating). */
    fun updateData(data: OrderedRealmCollection<T>?) {
        if (autoUpdate) {
            stopListening()
            this.data = data
            startListening()
        } else {
            this.data = data
        }
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        if (autoUpdate) startListening()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        if (autoUpdate) stopListening()
    }

    private fun startListening() {
        (data as? RealmResults<T>)?.let { it.removeChangeListener(listener); it.addChangeListener(listener) }
    }

    private fun stopListening() {
        (data as? RealmResults<T>)?.removeChangeListener(listener)
    }
}
