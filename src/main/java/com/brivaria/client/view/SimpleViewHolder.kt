/*
 * Wraps any item view as a RecyclerView holder; a null view throws.
 */
package com.brivaria.client.view

import android.support.v7.widget.RecyclerView
import android.view.View

class SimpleViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)
