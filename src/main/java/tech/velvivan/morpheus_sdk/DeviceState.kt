/*
 * Device connection and contact states keyed by integer codes; fromInt throws
 * NoSuchElementException for any code outside 0 to 4.
 */
package tech.velvivan.morpheus_sdk

enum class DeviceState(val value: Int) {
    DISCONNECTED(0),
    CONNECTING(1),
    NO_CONTACT(2),
    CONTACT_UPSIDE_DOWN(3),
    CONTACTED(4);

    companion object {
        fun fromInt(value: Int) = values().first { it.value == value }
    }
}
