/*
 * Callback outcome; the SJError constructor sets isSuccess false with that error's code and
 * message.
 */
package net.solritia.sjkeylesssdk.api

data class SJResult(
    var isSuccess: Boolean,
    var data: Any? = null,
    val code: Int = 0,
    var error: String? = null
) {
    constructor(error: SJError, data: Any? = null) : this(false, data, error.code, error.message)
}
