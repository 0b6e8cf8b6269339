/*
 * Binds each entry of the screen's deviceInfoList to a row showing the name, the add date, a
 * connection icon, and edit and delete buttons. It holds no copy of the data: the count and every
 * bind read the screen's list by position. Taps on a row send that row's DeviceInfo back to the
 * screen's onEdit or onDelete.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import com.galvivo.ui.effect.setTouchEffect

class C1_DeviceManagementInfoUi_ItemAdapter(
    private val activity: Activity,
    val mgtInfo: C1_DeviceManagementInfoUi
) : RecyclerView.Adapter<C1_DeviceManagementInfoUi_ItemAdapter.DeviceManagementInfoItemViewHolder>() {

    override fun getItemCount(): Int {
        return mgtInfo.deviceInfoList.size
    }

    /**
     * A row whose seq equals the screen's seq is the current device. Its icon is shown, and its
     * delete button is disabled with a themed image. Both branches set every field because holders
     * are reused; without the else branch, a reused holder would keep the disabled state.
     */
    override fun onBindViewHolder(holder: DeviceManagementInfoItemViewHolder, position: Int) {
        // 현재 접속기기면 버튼 비활성화
        if (mgtInfo.deviceInfoList[position].seq == mgtInfo.seq) {
            holder.connectionIcon.visibility = View.VISIBLE
            holder.deleteButton.isEnabled = false

            // With resolveRefs set to true, resourceId gives the drawable that the theme maps
            // hiveIconDeleteInActive to.
            val typedValue = TypedValue()
            activity.theme.resolveAttribute(
                R.attr.hiveIconDeleteInActive,
                typedValue,
                true
            )

            holder.deleteButton.setImageDrawable(
                ContextCompat.getDrawable(activity, typedValue.resourceId)
            )
        } else {
            holder.connectionIcon.visibility = View.GONE
            holder.deleteButton.isEnabled = true
            holder.deleteButton.setImageDrawable(holder.defaultDeleteIcon)
        }

        holder.title.text = mgtInfo.deviceInfoList[position].deviceName
        holder.addDate.text = mgtInfo.deviceInfoList[position].addDate
        // Stores the entry bound at this time so the tap handlers know which device the row shows.
        holder.deviceInfo = mgtInfo.deviceInfoList[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceManagementInfoItemViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(
                R.layout.hive_device_management_c1_device_management_info_item,
                parent,
                false
            )
        return DeviceManagementInfoItemViewHolder(view)
    }

    /**
     * It is an inner class so the handlers can reach mgtInfo. The views are looked up once for
     * each holder, not on every bind.
     */
    inner class DeviceManagementInfoItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val connectionIcon: AppCompatImageView = itemView.findViewById(R.id.hive_device_management_device_management_info_item_icon_connection)
        val title: TextView = itemView.findViewById(R.id.hive_device_management_device_management_info_item_title)
        val addDate: TextView = itemView.findViewById(R.id.hive_device_management_device_management_info_item_date)
        val editButton: AppCompatImageView = itemView.findViewById<AppCompatImageView>(R.id.hive_device_management_device_management_info_item_edit).apply {
            // deviceInfo is read when the tap happens, so a tap before the first bind does
            // nothing.
            this.setTouchEffect {
                deviceInfo?.let {
                    mgtInfo.onEdit(it)
                }
            }
        }
        val deleteButton: AppCompatImageView = itemView.findViewById<AppCompatImageView>(R.id.hive_device_management_device_management_info_item_delete).apply {
            this.setTouchEffect {
                deviceInfo?.let {
                    mgtInfo.onDelete(it)
                }
            }
        }

        /**
         * This is captured when the holder is built, before any bind changes the image, so it
         * keeps the layout's default delete icon for restoring rows that are not the current
         * device.
         */
        val defaultDeleteIcon = deleteButton.drawable

        var deviceInfo: DeviceInfo? = null
    }
}
