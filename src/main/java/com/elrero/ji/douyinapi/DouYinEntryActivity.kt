/*
 * Receives results sent back by the Douyin app: onCreate builds an API client and passes it the
 * launching intent, naming this activity as the handler for the callbacks below. Only share
 * responses are examined, and a toast is shown when a share fails, when the response has an
 * unexpected class, or when the intent can't be handled.
 */
package com.elrero.ji.douyinapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi

class DouYinEntryActivity :Activity(), IApiEventHandler {

    /**
     * Set in onCreate before any use; reading it earlier throws.
     */
    private lateinit var douYinOpenApi: DouYinOpenApi

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        douYinOpenApi = DouYinOpenApiFactory.create(this@DouYinEntryActivity)
        douYinOpenApi.handleIntent(intent, this@DouYinEntryActivity)
    }


    /**
     * Incoming requests are ignored.
     */
    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp) {
        when (resp.type) {
            // share response
            4 -> {
                // The safe cast yields null when a type-4 response isn't a Share.Response, which
                // leads to the else branch.
                val response = resp as? Share.Response
                if (response != null) {
                    // errorCode 0 is a completed share: only a failure is reported.
                    if (response.errorCode != 0) Toast.makeText(
                        this,
                        "分享失败 errorCode: ${response.errorCode}, subCode: ${response.subErrorCode}, errorMsg: ${response.errorMsg}",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(this, "响应类型错误", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onErrorIntent(intent: Intent?) {
        // A long toast is the only handling.
        Toast.makeText(this, "Intent出错", Toast.LENGTH_LONG).show()
    }
}
