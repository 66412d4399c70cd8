/*
 * Keeps one Bluetooth SPP link open for its caller. connectDevice opens an RFCOMM socket on a new
 * background thread, first through the service-record UUID and then through a reflective channel-1
 * call, and on success hands the socket to a ConnectionThread. That thread reads the socket in a
 * loop and passes each chunk to SppEventCallback, while writeData writes through the same thread
 * object on the caller's thread. connectGeneration, guarded by the SppHelper lock, lets a later
 * disconnect or connect cancel a connect attempt that is still running.
 */
package tech.ralrivan.jl_bt_ota

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException
import java.util.UUID

/**
 * Spp连接管理
 */
@SuppressLint("MissingPermission")
internal class SppHelper(
    private val bluetoothAdapter: BluetoothAdapter,
    private val sppCallback: SppEventCallback
) {
    companion object {
        private const val TAG = "SppHelper"
        /**
         * This is the well-known Serial Port Profile UUID, used to find the RFCOMM channel in the
         * device's service record.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    var connectedDevice: BluetoothDevice? = null
    private var connectionThread: ConnectionThread? = null

    // Bumped by every connect and disconnect under the lock; a connect that completes after a
    // newer call drops its socket.
    private var connectGeneration = 0

    @Synchronized
    fun connectDevice(device: BluetoothDevice) {
        // An existing link is closed first, and state 0 is reported for its device if one was set.
        if (connectionThread != null) {
            disconnectDevice()
        }
        // The attempt keeps its own number. For example, if this call makes it 3 and
        // disconnectDevice raises it to 4 before the socket connects, the check below closes the
        // new socket and reports nothing.
        val generation = ++connectGeneration
        Thread {
            var socket: BluetoothSocket? = null
            try {
                // Discovery is stopped first because a running scan slows RFCOMM connects.
                bluetoothAdapter.cancelDiscovery()
                // 尝试标准连接
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                    socket.connect()
                    Log.i(TAG, "SPP connected via standard method")
                } catch (e: IOException) {
                    Log.w(TAG, "Standard SPP connect failed, trying fallback: ${e.message}")
                    // The failed socket is closed before a second one is opened.
                    try { socket?.close() } catch (_: IOException) {}
                    // Fallback: 尝试通过反射调用隐藏方法
                    val method = device.javaClass.getMethod(
                        "createRfcommSocket",
                        Int::class.javaPrimitiveType
                    )
                    // Channel 1 is opened directly, without the service lookup. Errors from
                    // reflection or from this connect go to the outer catch, which reports state
                    // 2.
                    socket = method.invoke(device, 1) as BluetoothSocket
                    socket.connect()
                    Log.i(TAG, "SPP connected via reflection fallback")
                }

                // Holding the same monitor as connectDevice and disconnectDevice makes the
                // generation check and the thread setup happen as one step.
                synchronized(this@SppHelper) {
                    if (generation != connectGeneration) {
                        // A newer connect or a disconnect was called while this one was running.
                        try { socket?.close() } catch (_: IOException) {}
                        return@Thread
                    }
                    connectedDevice = device
                    // 启动读取线程
                    connectionThread = ConnectionThread(socket!!, device).apply { start() }
                    // State 1 is connected, 2 is failed and 0 is disconnected. Reported once the
                    // thread that carries writes is in place, so answers to it are not dropped.
                    sppCallback.onSppConnection(device, 1)
                }

            } catch (e: Exception) {
                Log.e(TAG, "SPP connection failed", e)
                try { socket?.close() } catch (_: IOException) {}
                sppCallback.onSppConnection(device, 2)
            }
        }.start()
    }

    /**
     * 断开连接
     */
    @Synchronized
    fun disconnectDevice() {
        connectGeneration++
        connectionThread?.cancel()
        connectionThread = null
        connectedDevice?.let { device ->
            connectedDevice = null
            sppCallback.onSppConnection(device, 0)
        }
    }

    /**
     * 发送数据
     */
    fun writeData(data: ByteArray) {
        // If there is no connection, the data is dropped without any error.
        connectionThread?.write(data)
    }

    inner class ConnectionThread(
        private val socket: BluetoothSocket,
        private val device: BluetoothDevice
    ) : Thread() {

        /**
         * Set by cancel on another thread and read by the loop and the finally block, so it must
         * be volatile. It tells run whether the end was asked for or came from the link.
         */
        @Volatile
        var requestedClosing = false

        override fun run() {
            Log.i(TAG, "Read thread started for ${device.address}")
            try {
                val inputStream = socket.inputStream
                val buffer = ByteArray(2048)
                // read blocks. cancel closes the socket to wake it, and the resulting IOException
                // is not logged because requestedClosing is already true.
                while (!requestedClosing && !currentThread().isInterrupted) {
                    try {
                        val bytes = inputStream.read(buffer)
                        if (bytes < 0) {
                            Log.w(TAG, "Read returned -1, connection closed by remote")
                            break
                        } else {
                            // Only the bytes read are copied, so a 20-byte read gives a 20-byte
                            // array, and the buffer is reused for the next read.
                            sppCallback.onSppDataReceived(device, buffer.copyOf(bytes))
                        }
                    } catch (e: IOException) {
                        if (!requestedClosing) {
                            Log.w(TAG, "Read IOException: ${e.message}")
                        }
                        break
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Read thread error", e)
            } finally {
                Log.i(
                    TAG,
                    "Read thread ended for ${device.address}, requestedClosing=$requestedClosing"
                )
                // 确保触发断开回调
                if (!requestedClosing) {
                    connectedDevice = null
                    sppCallback.onSppConnection(device, 0)
                }
                // Setting this makes later write and cancel calls return at once.
                requestedClosing = true
                //释放流
                closeResources()
            }
        }

        fun write(bytes: ByteArray) {
            // Writes are skipped once closing has begun or the socket is no longer connected.
            if (requestedClosing || isInterrupted || !socket.isConnected) {
                return
            }
            try {
                socket.outputStream.write(bytes)
                socket.outputStream.flush()
            } catch (e: IOException) {
                Log.e(TAG, "Error write", e)
            }
        }

        private fun closeResources() {
            try {
                socket.outputStream.flush()
            } catch (_: Exception) {
                // 忽略关闭时的异常
            }
            try {
                socket.close()
            } catch (_: Exception) {
                // 忽略关闭时的异常
            }
        }

        fun cancel() {
            // A second cancel, or a cancel after run has ended, does nothing.
            if (requestedClosing) return
            requestedClosing = true
            interrupt()
            closeResources()
        }
    }
}
