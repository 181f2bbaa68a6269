/*
 * Serves a RecyclerView from one mixed rows list. NativeAdItem rows get view type 1 and the shared
 * native-ad layout; every other row gets rowLayout and is bound by the subclass's bindRow.
 * Subclasses insert ads into rows and remove them in place, then notify, so adapter positions
 * index that same list.
 */
package com.cylerix.fconversation.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylerix.fconversation.R
import com.cylerix.fconversation.entry.NativeAdItem

/** A list of [rowLayout] rows with native ad rows among them, which show the ad's headline. */
abstract class AdRowsAdapter(private val context: Context, protected val rows: ArrayList<Any>, private val rowLayout: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Binds a row that is not an ad. */
    protected abstract fun bindRow(view: View, row: Any)

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = if (rows[position] is NativeAdItem) AD_ROW else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == AD_ROW) R.layout.item_native_ad else rowLayout
        // A bare holder is enough, because binding looks views up by id on itemView each time.
        return object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        if (row is NativeAdItem) {
            holder.itemView.findViewById<TextView>(R.id.tvHeadline).text = row.ad.headline
        } else {
            bindRow(holder.itemView, row)
        }
    }

    companion object {
        private const val AD_ROW = 1
    }
}
