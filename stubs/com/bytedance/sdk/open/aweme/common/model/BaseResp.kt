// Stand-in for the Douyin open SDK, which no registry here serves: only what DouYinEntryActivity uses.
package com.bytedance.sdk.open.aweme.common.model

/** A result that the Douyin app hands back; type tells which request it answers. */
abstract class BaseResp {
    var errorCode = 0
    var errorMsg: String? = null

    abstract val type: Int
}
