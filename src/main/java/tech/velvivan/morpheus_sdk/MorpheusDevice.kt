/*
 * Process-wide singleton that keeps the latest device details and pushes updates to subscribers
 * through RxJava PublishSubjects. Internal setters, called from the plugin's method-call handler,
 * store a value where there is a field and emit it on the matching subject. EEG data, EEG stats
 * and sleep data are only emitted, never stored. A PublishSubject delivers only to current
 * subscribers, so a late subscriber misses earlier events and must read the fields instead. The
 * device-info stream emits the whole object; setId and setSerialNumber emit nothing, so the serial
 * number must arrive before the firmware version for that setter to emit.
 */
package tech.velvivan.morpheus_sdk

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

object MorpheusDevice {
    var id = ""
        private set
    var name = ""
        private set
    var serialNumber = ""
        private set
    var firmwareVersion = ""
        private set
    /**
     * Stays -1 until the first battery report arrives.
     */
    var batteryLevel = -1
        private set
    var state = DeviceState.DISCONNECTED
        private set
    private val deviceInfoSubject = PublishSubject.create<MorpheusDevice>()
    private val batteryLevelSubject = PublishSubject.create<Int>()
    private val stateSubject = PublishSubject.create<DeviceState>()
    private val sleepDataSubject = PublishSubject.create<Map<String, *>>()
    private val eegDataSubject = PublishSubject.create<Map<String, *>>()
    private val eegStatsSubject = PublishSubject.create<Map<String, *>>()

    fun onBatteryLevelChanged(): Observable<Int> = batteryLevelSubject
    fun onDeviceInfo(): Observable<MorpheusDevice> = deviceInfoSubject
    fun onEEGData(): Observable<Map<String, *>> = eegDataSubject
    fun onEEGStats(): Observable<Map<String, *>> = eegStatsSubject
    fun onSleepData(): Observable<Map<String, *>> = sleepDataSubject
    fun onStateChanged(): Observable<DeviceState> = stateSubject

    internal fun setBatteryLevel(value: Int) {
        batteryLevel = value
        batteryLevelSubject.onNext(value)
    }

    internal fun setEEGData(value: Map<String, *>) {
        eegDataSubject.onNext(value)
    }

    internal fun setEEGStats(value: Map<String, *>) {
        eegStatsSubject.onNext(value)
    }

    internal fun setFirmwareVersion(value: String) {
        firmwareVersion = value
        // Emission waits until both values are non-empty; a serial number set later triggers
        // nothing on its own.
        if (serialNumber.isEmpty()) return
        if (firmwareVersion.isEmpty()) return
        deviceInfoSubject.onNext(this)
    }

    internal fun setId(value: String) {
        id = value
    }

    internal fun setName(value: String) {
        name = value
        // Unlike setFirmwareVersion, this emits even while the serial number or firmware version
        // is still empty.
        deviceInfoSubject.onNext(this)
    }

    internal fun setSerialNumber(value: String) {
        serialNumber = value
    }

    internal fun setSleepData(value: Map<String, *>) {
        sleepDataSubject.onNext(value)
    }

    internal fun setState(value: DeviceState) {
        state = value
        stateSubject.onNext(value)
    }
}
