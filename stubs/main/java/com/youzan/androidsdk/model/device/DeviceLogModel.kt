// Stand-in for the shop SDK's DeviceLogModel (an outside SDK that no registry serves): only the members the app calls.
package com.youzan.androidsdk.model.device

/**
 * The device's id and the time in milliseconds it was first seen, as the SDK's log reports them.
 */
class DeviceLogModel {
    var uuid: String = ""
    var ftTime: String = ""
}
