// Stand-in for the shop SDK's YouzanToken (an outside SDK that no registry serves): only the members the app calls.
package com.youzan.androidsdk

/**
 * The shop's login for the app user, as the app's server hands it over: the cookie that opens the
 * shop's pages as that user, and the user's open id.
 */
class YouzanToken {
    var cookieKey: String? = null
    var cookieValue: String? = null
    var yzOpenId: String? = null
}
