/*
 * Sends JSON POST requests to the fleet cloud API and turns the replies into a vehicle session or
 * a command result. Both public calls build a {"data": {...}} body with Gson and pass it to
 * deliver. deliver reads the API key and base URL from SJAppState, so SJAppState.initialize must
 * run first. Replies arrive asynchronously on OkHttp's worker thread, not on the caller's thread.
 */
package net.solritia.sjkeylesssdk.lib.sj_cloud

import android.util.Log
import net.solritia.sjkeylesssdk.api.SJError
import net.solritia.sjkeylesssdk.api.SJResult
import net.solritia.sjkeylesssdk.lib.models.SJVehicleSession
import net.solritia.sjkeylesssdk.lib.utils.SJAppState
import net.solritia.sjkeylesssdk.lib.utils.SjConvert
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class SJCloudServer {

    companion object {
        const val TAG = "SJCloudServer"

        /**
         * One client is shared by every request, so OkHttp can reuse connections.
         */
        private val client = OkHttpClient()

        /**
         * Looks a vehicle up by plate: "AB123" posts
         * {"data":{"identify_by":"plate","identify_value":"AB123"}}, and the reply's "data" object
         * becomes the session.
         */
        fun requestForVehicle(vehiclePlate: String, onSuccess: (SJVehicleSession) -> Unit, onFail: (Throwable) -> Unit) {
            val map = HashMap<String, HashMap<String, String>>()
            val data = HashMap<String, String>()
            data["identify_by"] = "plate"
            data["identify_value"] = vehiclePlate
            map["data"] = data
            val json = SjConvert.gson.toJson(map)

            deliver(
                "/api/v2/fleet/keyless_sdk_session",
                json,
                onSuccess = { responseJson ->
                    try {
                        val data = JSONObject(responseJson).getJSONObject("data")
                        val session = SJVehicleSession.fromJson(data)
                        onSuccess.invoke(session)
                    } catch (e: Throwable) {
                        onFail.invoke(e)
                    }
                },
                onFail
            )
        }

        /**
         * Every outcome, including a transport failure, reaches onComplete as an SJResult.
         */
        fun deviceCommand(vehicleId: Int, code: String, onComplete: ((result: SJResult) -> Unit)) {
            val map = mapOf("data" to mapOf(
                "identify_by" to "id",
                "identify_value" to "$vehicleId",
                "command_code" to code
            ))
            val json = SjConvert.gson.toJson(map)

            deliver(
                "/api/v2/fleet/device_command",
                json,
                { response ->
                    try {
                        val jsonObj = JSONObject(response)
                        // Only "code" equal to 0 counts as success: {"code":0} gives
                        // SJResult(true), while {"code":5} or a missing "code" key gives
                        // SJServerException with the raw body.
                        if (!jsonObj.has("code") || jsonObj.getInt("code") != 0) {
                            onComplete.invoke(SJResult(SJError.SJServerException, response))
                        } else {
                            onComplete.invoke(SJResult(true))
                        }
                    } catch (e: Throwable) {
                        // A body that is not a JSON object ends here.
                        onComplete.invoke(SJResult(SJError.SJException, e))
                    }
                },
                { it ->
                    onComplete.invoke(SJResult(SJError.SJException, it))
                }
            )
        }

        private fun deliver(path: String, jsonBody: String, onSuccess: (response: String) -> Unit, onFail: (Throwable) -> Unit) {
            Log.d(TAG, "deliver: $path | $jsonBody")

            // Without an API key no request is made, and onFail runs at once on the calling
            // thread.
            val apiKey = SJAppState.shared.apiKey
            if (apiKey == null) {
                onFail.invoke(IllegalStateException("ApiKey is missing"))
                return
            }

            val body = jsonBody.toRequestBody(null)
            // The URL is plain concatenation, so baseUrl should not end in a slash: the result is
            // baseUrl + "/api/v2/fleet/device_command".
            val request: Request = Request.Builder()
                .url("${SJAppState.shared.baseUrl}$path")
                .method("POST", body)
                .header("Content-Type", "application/json")
                .header("sj-api-key", apiKey)
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    onFail.invoke(e)
                }
                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // Any non-2xx status becomes an IOException holding the status line and
                        // the body text, and response.use closes the body afterwards.
                        if (!response.isSuccessful) {
                            onFail.invoke(IOException("Unexpected code $response | ${response.body?.string()}"))
                        } else {
                            val strBody = response.body?.string()
                            if (strBody != null) {
                                Log.d(TAG, "response: $strBody")
                                onSuccess.invoke(strBody)
                            } else {
                                onFail.invoke(IOException("JSON Body absent in response $response | ${response.body?.string()}"))
                            }
                        }
                    }
                }
            })
        }

    }
}
