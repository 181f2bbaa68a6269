// Stand-in for ShimmerRecyclerView (com.cooltechworks.views.shimmer), which no registry here
// serves: a RecyclerView that shows grey placeholder rows while the real list loads.
package com.cooltechworks.views.shimmer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ShimmerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    fun showShimmerAdapter() {
        val density = resources.displayMetrics.density
        layoutManager = LinearLayoutManager(context)
        adapter = object : Adapter<ViewHolder>() {
            override fun getItemCount() = 6

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                val row = View(parent.context)
                row.layoutParams = MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * density).toInt())
                    .apply { setMargins((16 * density).toInt(), (8 * density).toInt(), (16 * density).toInt(), 0) }
                row.setBackgroundColor(0xFFE0E0E0.toInt())
                return object : ViewHolder(row) {}
            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {}
        }
        visibility = View.VISIBLE
    }

    /**
     * Drops the adapter and hides the view, unlike the library, which puts back the list's own
     * adapter and layout manager.
     */
    fun hideShimmerAdapter() {
        adapter = null
        visibility = View.GONE
    }
}
