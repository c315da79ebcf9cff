/*
 * Shows interest groups as cards with a name, a member count and a hero image, and opens the
 * group's detail screen when a card is tapped. Card sizing in onCreateViewHolder depends on the
 * size of the whole list, while bind fills one card from one group and attaches its click handler.
 */
package com.evletor.apps.android.ticketing.adapters

import android.app.Activity
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evletor.apps.android.ticketing.R
import com.evletor.apps.android.ticketing.activities.GroupDetailActivity
import com.evletor.apps.android.ticketing.helpers.FormatUtils
import com.evletor.apps.android.ticketing.helpers.pluralize
import com.evletor.apps.android.ticketing.models.parsemodels.InterestGroup
import kotlinx.android.synthetic.main.item_groups.view.*

class InterestGroupAdapter(private val interestGroups: List<InterestGroup>, private val activity: Activity)
    : RecyclerView.Adapter<InterestGroupAdapter.InterestGroupHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InterestGroupHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_groups, parent, false)
        // When there is more than one group, every card is narrowed to 85% of the display width,
        // so a 720 px display gives 612 px; with a single group the layout width stays.
        if (interestGroups.size > 1) {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            val width = (displayMetrics.widthPixels * 0.85f).toInt()
            view.layoutParams.width = width
        }
        return InterestGroupHolder(view)
    }

    override fun getItemCount(): Int = interestGroups.size

    override fun onBindViewHolder(holder: InterestGroupHolder, position: Int) = holder.bind(interestGroups[position])

    inner class InterestGroupHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(interestGroup: InterestGroup) {
            // A null member count shows as 0; the count goes into the text and is also passed as
            // the number pluralize works with.
            val members = interestGroup.groupMemberCount ?: 0
            // Typed Any so Glide takes either the hero image URL or, when the group has no hero,
            // the bundled drawable resource id.
            val url: Any = interestGroup.groupHero?.url ?: R.drawable.groups_bg

            itemView.tag = interestGroup
            itemView.txt_group_title.text = interestGroup.groupName
            itemView.txt_group_members.text = pluralize("$members member", members)
            // Clips the image to the view's outline so the bitmap follows the shape of the view's
            // background.
            itemView.img_group_bg.clipToOutline = true
            Glide
                    .with(itemView.context)
                    .load(url)
                    .asBitmap()
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .fitCenter()
                    .into(itemView.img_group_bg)

            itemView.setOnClickListener {
                val bundle = Bundle()
                // The detail screen receives the whole group as a Parcelable under the key
                // group_parcel.
                bundle.putParcelable("group_parcel", interestGroup)
                FormatUtils.launchActivity(itemView.context, GroupDetailActivity::class.java, bundle)
            }
        }
    }
}
