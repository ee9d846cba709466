// Stand-in for the Douyin open SDK, which no registry here serves: only what DouYinEntryActivity uses.
package com.bytedance.sdk.open.douyin.api

import android.app.Activity
import android.content.Intent
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.share.Share

/** Turns a result intent from the Douyin app back into a response for the activity it reached. */
class DouYinOpenApi(val activity: Activity) {

    /**
     * Reads the share response from the intent's extras and hands it to onResp; an intent that
     * holds no share response goes to onErrorIntent, and the call returns false.
     */
    fun handleIntent(intent: Intent?, handler: IApiEventHandler): Boolean {
        val extras = intent?.extras
        if (extras == null || extras.getInt(EXTRA_TYPE) != Share.TYPE) {
            handler.onErrorIntent(intent)
            return false
        }
        handler.onResp(Share.Response().apply {
            errorCode = extras.getInt(EXTRA_ERROR_CODE)
            errorMsg = extras.getString(EXTRA_ERROR_MSG)
            subErrorCode = extras.getInt(EXTRA_SUB_ERROR_CODE)
        })
        return true
    }

    companion object {
        /** The extras of a result intent, as the Douyin app writes them. */
        const val EXTRA_TYPE = "douyin_resp_type"
        const val EXTRA_ERROR_CODE = "douyin_resp_error_code"
        const val EXTRA_ERROR_MSG = "douyin_resp_error_msg"
        const val EXTRA_SUB_ERROR_CODE = "douyin_resp_sub_error_code"
    }
}
