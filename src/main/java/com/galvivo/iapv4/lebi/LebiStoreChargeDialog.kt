/*
 * Builds a themed popup that shows a message followed by the balance in a second color. Each
 * button records whether the user chose to charge, and the dismiss listener then reports onCharge
 * or onCancel. The choice is read only when the dialog is dismissed.
 */
package com.galvivo.iapv4.lebi

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.galvivo.ui.Configuration
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

class LebiStoreChargeDialog(context: Context, balance: Int, listener: LebiChargeListener?) {

  interface LebiChargeListener {
    fun onCharge()
    fun onCancel()
  }

  private var isShowing: Boolean = false

  private var textTitle: String = ""
  private var textMessage: String = ""
  private var textBtnLeft: String = ""
  private var textBtnRight: String = ""

  /**
   * Starts false, so a dismissal without pressing the main button (for example back or outside
   * touch) reports onCancel.
   */
  private var isCharge = false
  private val lebiChargeDialog: HiveDefaultPopupDialog

  init {
    textTitle = Resource.getString("hive_lebistore_charge_dialog_title") ?: ""
    textMessage = Resource.getString("hive_lebistore_charge_dialog_message") ?: ""
    textBtnLeft = Resource.getString("hive_lebistore_charge_dialog_btn_left") ?: ""
    textBtnRight = Resource.getString("hive_lebistore_charge_dialog_btn_right") ?: ""

    lebiChargeDialog = HiveDefaultPopupDialog.Builder(context).apply {
      var sg = ""
      var st = ""
      // Light theme and every other theme get different message and balance colors.
      if (Configuration.hiveTheme == Configuration.HiveTheme.hiveLight) {
        sg = "#627793"
        st = "#E21212"
      } else {
        sg = "#828FAB"
        st = "#F25A5A"
      }

      val htmlMessage = "<font color=\"$sg\">$textMessage</font><font color=\"$st\">$balance<font>"

      setTitle(textTitle)
      setHtmlMessage(htmlMessage)

      setSubButton(textBtnLeft) {
        isCharge = false
      }

      setMainButton(textBtnRight) {
        isCharge = true
      }

      setDismissListener {
        if (isCharge) {
          listener?.onCharge()
        } else {
          listener?.onCancel()
        }
      }
    }.create()
  }

  fun show() {
    // Posted to the main looper so show can be called from any thread. dismiss and isShowing run
    // on the caller's thread.
    Handler(Looper.getMainLooper()).post {
      lebiChargeDialog.show()
    }
  }

  fun dismiss() {
    lebiChargeDialog.dismiss()
  }

  fun isShowing(): Boolean {
    return lebiChargeDialog.isShowing()
  }

}
