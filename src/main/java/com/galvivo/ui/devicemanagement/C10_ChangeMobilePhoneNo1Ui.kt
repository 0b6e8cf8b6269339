package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.galvivo.ui.R

/**
 * 휴대전화 번호 변경 - 본인 휴대전화로 인증번호 전송 안내
 *
 * param[1] phoneNumber String, 가려진 휴대전화 번호
 * return listener bundle('blindPhoneNumber' to blindPhoneNumber: String)
 *
 * [refresh] 화면 표시를 최신 정보로 갱신
 * [show] 화면 표시, 화면이 표시된 이후 발생하는 이벤트는 OnButton...Listener 동일 전달
 */
class C10_ChangeMobilePhoneNo1Ui(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String
) : A0_BaseDeviceManagementUi(
    parentActivity = parentActivity,
    layoutResId = R.layout.hive_device_management_c10_change_mobile_phone_no_1
){
    private var phoneNumber: TextView? = null

    /**
     * Reports the masked number passed in under "blindPhoneNumber", so the listener receives the
     * text this screen showed.
     */
    override fun onActive() {
        val bundle = Bundle().apply {
            putString("blindPhoneNumber", hiddenPhoneNumberText)
        }
        // Posted to the main looper, so the listener runs after the current call returns, not
        // inside it.
        Handler(Looper.getMainLooper()).post {
            listener?.onActive(bundle)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        (activity.findViewById<View>(R.id.hive_device_management_phone_number) as TextView).apply phoneNumber@{
            text = hiddenPhoneNumberText
            phoneNumber = this@phoneNumber
        }

        // Runs after the view is bound so the first refresh sees it.
        refresh()
    }

}
