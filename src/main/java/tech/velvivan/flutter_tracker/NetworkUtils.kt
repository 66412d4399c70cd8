/*
 * Reports the device's current connection type and mobile carrier name as plain strings.
 * networkType first checks ACCESS_NETWORK_STATE and the active network through
 * ConnectivityManager, and only falls back to TelephonyManager to classify a mobile connection
 * into a generation label. getCarrier needs READ_PHONE_STATE, reads the SIM operator code, and
 * resolves it through a fixed code table, then JSON string resources, then the names the SIM
 * reports. Both public entry points catch exceptions and return "unknown" instead of throwing.
 * Permission checks share one process-wide cache that only ever gains entries.
 */
package tech.velvivan.flutter_tracker

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log

import androidx.core.content.ContextCompat

import com.yl.lib.privacy_proxy.PrivacyTelephonyProxy

import java.util.LinkedHashSet

import org.json.JSONException
import org.json.JSONObject

object NetworkUtils {
    private const val TAG: String = "Tracker.NetworkUtils"
    /**
     * Only granted permissions are stored, so a denial is checked again on every call and a grant
     * made later is picked up; a revoked grant stays cached.
     */
    private val mPermissionGrantedSet: MutableSet<String> = LinkedHashSet()


    /**
     * Returns false for null capabilities; otherwise true when any listed transport is present or
     * the network is marked validated.
     */
    @SuppressLint("WrongConstant")
    fun isNetworkValid(capabilities: NetworkCapabilities?): Boolean {
        return  capabilities?.let {
            return@let capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    // 7: test transport
                    || capabilities.hasTransport(7)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } ?: false

    }

    /**
     * True only when there is an active network whose capabilities pass isNetworkValid; a null
     * manager, network or capabilities all yield false.
     */
    private fun isNetworkAvailable(connectivityManager: ConnectivityManager?): Boolean {
        if (connectivityManager != null) {
            val network: Network? = connectivityManager.activeNetwork
            if (null != network) {
                val caps: NetworkCapabilities? =
                    connectivityManager.getNetworkCapabilities(network)
                if (null != caps) {
                    return isNetworkValid(caps)
                }
            }
        }
        return false
    }

    /**
     * Answers from the cache when possible, otherwise asks ContextCompat and logs the result.
     */
    private fun checkHasPermission(context: Context, permission: String): Boolean {
        if (mPermissionGrantedSet.contains(permission)) {
            return true
        }
        val isGranted =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        if (isGranted) {
            mPermissionGrantedSet.add(permission)
        }
        Log.i(TAG, "checkHasPermission $permission $isGranted")
        return isGranted
    }

    /**
     * Maps the telephony network type to "2G", "3G", "4G", "5G" or "unknown", e.g.
     * NETWORK_TYPE_HSPA gives "3G" and NETWORK_TYPE_NR gives "5G".
     */
    @SuppressLint("MissingPermission")
    private fun mobileNetworkType(
        context: Context,
        telephonyManager: TelephonyManager?,
        connectivityManager: ConnectivityManager?
    ): String {
        var networkType: Int = TelephonyManager.NETWORK_TYPE_UNKNOWN
        if (telephonyManager != null) {
            // On R and later dataNetworkType is read only with READ_PHONE_STATE or carrier
            // privileges; otherwise the older networkType is read, and any exception it throws
            // leaves the type unknown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                (checkHasPermission(context, Manifest.permission.READ_PHONE_STATE)
                        || telephonyManager.hasCarrierPrivileges())
            ) {
                networkType = telephonyManager.dataNetworkType
            } else {
                try {
                    networkType = telephonyManager.networkType
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Below R an unknown type falls back to the subtype of the active NetworkInfo; on R and
        // later it returns "unknown" at once.
        if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return "unknown"
            } else {
                val activityNetwork: NetworkInfo? = connectivityManager?.activeNetworkInfo
                activityNetwork?.let { networkType = it.subtype }
            }
        }
        // Trailing commas after each group are allowed in when branches, so each group ends with
        // "->" on its own line.
        return when (networkType) {
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN,
            -> "2G"
            TelephonyManager.NETWORK_TYPE_UMTS,
            @Suppress("InlinedApi")
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            -> "3G"
            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN,
            // 19: LTE carrier aggregation, not a public constant
            19,
            -> "4G"
            TelephonyManager.NETWORK_TYPE_NR -> "5G"
            else -> "unknown"
        }
    }

    /**
     * True only if the active network has the Wi-Fi transport.
     */
    private fun isWiFiNetwork(connectivityManager: ConnectivityManager): Boolean {
        val network: Network? = connectivityManager.activeNetwork
        if (null != network) {
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            if (capabilities != null) {
                return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            }
        }
        return false
    }

    /**
     * Checks run in order: no permission gives "unknown", no usable network gives "none", Wi-Fi
     * gives "wifi", and anything else is classified by mobileNetworkType.
     */
    fun networkType(context: Context): String {
        try {
            if (!checkHasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) return "unknown"
            val connectManager: ConnectivityManager? =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // With a null manager these checks are skipped and the telephony path still runs.
            connectManager?.apply {
                if (!isNetworkAvailable(this)) return "none"
                if (isWiFiNetwork(this)) return "wifi"
            }

            // A failed cast here throws and is caught below, giving "unknown".
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return mobileNetworkType(context, manager, connectManager)
        } catch (e: Exception) {
            e.printStackTrace()
            return "unknown"
        }
    }

    /**
     * Returns null when the JSON text is null, the code is empty, the JSON is malformed, or the
     * key is missing.
     */
    private fun getCarrierFromJsonObject(carrierJson: String?, mccMnc: String): String? {
        var result : String? = null

        carrierJson?.apply {
            try {
                if (!TextUtils.isEmpty(mccMnc)){
                    val jsonObject = JSONObject(this)
                    // optString gives an empty string for a missing key, which the next check
                    // turns into null.
                    val resultString = jsonObject.optString(mccMnc)
                    if (!TextUtils.isEmpty(resultString)){
                        result = resultString
                    }
                }
            } catch (e : JSONException){
                e.printStackTrace()
            }
        }

        return  result
    }

    /**
     * Looks up a string resource by name; throws if it is not defined.
     */
    fun getResourceFromContext(context: Context, resName: String): String {
        // getIdentifier returns 0 when no string resource with that name exists in the app
        // package.
        val stringRes = context.resources.getIdentifier(
            resName,
            "string", context.packageName
        )
        // Callers such as operatorToCarrier do not catch this, so it ends their lookup chain.
        if (stringRes == 0) {
            throw  IllegalArgumentException(
                String.format(
                    "The 'R.string.%s' value it's not defined in your project's resources file.",
                    resName
                )
            )
        }
        return context.getString(stringRes)

    }

    /**
     * Prefers the carrier-id name on P and later; otherwise uses the SIM operator name only when
     * the SIM state is READY, else null.
     */
    private fun getCarrierName(telephonyManager: TelephonyManager): String? {
        val carrierIdName =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) telephonyManager.simCarrierIdName else null
        var carrier: String? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !TextUtils.isEmpty(carrierIdName)) carrierIdName.toString() else null
        if (TextUtils.isEmpty(carrier)) {
            carrier =
                if (PrivacyTelephonyProxy.TelephonyProxy.getSimState(telephonyManager) == TelephonyManager.SIM_STATE_READY) telephonyManager.simOperatorName else null
        }
        return carrier
    }

    /**
     * Known operator codes map to fixed names; other codes are looked up in the three JSON
     * resources in order, stopping at the first non-empty match, then fall back to the SIM's own
     * name.
     */
    private fun operatorToCarrier(context: Context, operator: String?, telephonyManager: TelephonyManager) : String? {
        return when (operator){
            in listOf("46000", "46002", "46007", "46008") -> "中国移动"
            in listOf("46001", "46006", "46009", "46010") -> "中国联通"
            in listOf("46003", "46005", "46011") -> "中国电信"
            in listOf("46004") -> "中国卫通"
            in listOf("46020") -> "中国铁通"
            else -> {
                // A null or empty code skips the resource lookups entirely.
                if (null == operator || operator.isEmpty()) return getCarrierName(telephonyManager)

                // If this resource is not defined, getResourceFromContext throws and the later
                // resources are never tried.
                var carrier = getCarrierFromJsonObject(
                    getResourceFromContext(
                        context,
                        "tracker_analytics_carrier"
                    ), operator
                )

                if (TextUtils.isEmpty(carrier)) {
                    carrier = getCarrierFromJsonObject(
                        getResourceFromContext(
                            context,
                            "tracker_analytics_carrier1"
                        ), operator
                    )

                    // if still not found, try tracker_analytics_carrier2
                    if (TextUtils.isEmpty(carrier)) {
                        carrier = getCarrierFromJsonObject(
                            getResourceFromContext(
                                context,
                                "tracker_analytics_carrier2"
                            ), operator
                        )
                    }
                }

                // Reached with a null carrier when no resource holds the code.
                carrier ?: getCarrierName(telephonyManager)
            }

        }
    }

    /**
     * Returns "unknown" when READ_PHONE_STATE is not granted, the service is unavailable, the
     * operator code is empty, or any exception or Error is raised.
     */
    fun getCarrier(context: Context): String? {
        try {
            if (checkHasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                try {
                    (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.let {
                            // The operator code is read through the proxy rather than directly
                            // from the manager.
                            manager ->
                        val operator = PrivacyTelephonyProxy.TelephonyProxy.getSimOperator(manager)
                        if (!TextUtils.isEmpty(operator)) {
                            return  operatorToCarrier(context, operator, manager)
                        }
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }
        } catch (e: Exception) { e.printStackTrace() }
        catch (error: Error) { error.printStackTrace() }

        // Shared fallback for every path that did not return a carrier above.
        return "unknown"
    }

}
