/*
 * Holds error code strings sent back over the method channel.
 */
package tech.velvivan.flutter_tracker

object TrackerErrorCode {
    const val contextIsNull = "contextIsNull"
}
