// Stand-in for the Douyin open SDK, which no registry here serves: only what DouYinEntryActivity uses.
package com.bytedance.sdk.open.aweme.common.handler

import android.content.Intent
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp

/** Receives what DouYinOpenApi.handleIntent reads from an intent. */
interface IApiEventHandler {
    fun onReq(req: BaseReq?)

    fun onResp(resp: BaseResp)

    fun onErrorIntent(intent: Intent?)
}
