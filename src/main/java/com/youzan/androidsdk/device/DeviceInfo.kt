/*
 * Gives the app a lasting device identity: a random UUID and the time in milliseconds when it was
 * first written, both kept as strings in Preference. getDeviceInfo reads them back, moving a value
 * found under the older "device.id" key to "du.id". Whenever either value is still missing, it
 * calls createDeviceLog, which makes new ones, saves them and logs the write.
 */
package com.youzan.androidsdk.device

import android.text.TextUtils
import com.youzan.androidsdk.YouzanLog
import com.youzan.androidsdk.model.device.DeviceLogModel
import com.youzan.androidsdk.tool.Preference
import java.util.UUID

class DeviceInfo {
    companion object {

        private fun createDeviceLog(): DeviceLogModel {
            val deviceLogModel = DeviceLogModel()
            val uuid = UUID.randomUUID().toString()
            val ftTime = System.currentTimeMillis()
            saveUuid(uuid)
            saveFtTime(ftTime)
            deviceLogModel.uuid = uuid
            deviceLogModel.ftTime = ftTime.toString()
            YouzanLog.addLog(
                YouzanLog.S_EVENT_TYPE_SDK,
                "写入uuid:$uuid ftTime:$ftTime"
            )
            return deviceLogModel
        }

        private fun saveUuid(value : String){
            Preference.instance().setString("du.id",value)
        }

        private fun saveFtTime(time : Long) {
            Preference.instance().setString("log.ft.time",time.toString())
        }

        /**
         * 获取设备信息，如果没有设备信息 则创建一个设备
         */
        fun getDeviceInfo(): DeviceLogModel {
            val deviceLogModel = DeviceLogModel()
            var uuid = Preference.instance().getString("du.id", "")
            // A value found under "device.id" is copied to "du.id" and the old key is removed, so
            // later calls find it directly.
            if (uuid.isEmpty()) {
                uuid = Preference.instance().getString("device.id","")
                if (uuid.isNotEmpty()) {
                    saveUuid(uuid)
                    //删除之前存的device.id的值
                    Preference.instance().remove("device.id")
                }
            }
            val ftTime = Preference.instance().getString("log.ft.time", "")
            // A missing ftTime also leads to createDeviceLog, which replaces an existing uuid with
            // a new one.
            if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(ftTime)) {
              return  createDeviceLog()
            }
            deviceLogModel.uuid = uuid
            deviceLogModel.ftTime = ftTime
            return deviceLogModel
        }
    }
}
