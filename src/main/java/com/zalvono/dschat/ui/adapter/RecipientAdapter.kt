/*
 * Shows a replaceable list of strings in a RecyclerView, one platform single-line text row per
 * entry, filled from its own copy of the list.
 */
package com.zalvono.dschat.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the names a search can be limited to (channels, users or mentioned users), one line each.
 */
class RecipientAdapter : RecyclerView.Adapter<RecipientAdapter.ViewHolder>() {

    private val names: MutableList<String> = ArrayList()

    /**
     * Copies the given elements, so later changes to the caller's list do not show; an empty list
     * clears all rows, and every row is redrawn because no per-item difference is worked out.
     */
    fun setNames(newNames: List<String>) {
        names.clear()
        names.addAll(newNames)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = names.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.text.text = names[position]
    }

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
