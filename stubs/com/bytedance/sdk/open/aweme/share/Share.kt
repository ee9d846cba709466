// Stand-in for the Douyin open SDK, which no registry here serves: only what DouYinEntryActivity uses.
package com.bytedance.sdk.open.aweme.share

import com.bytedance.sdk.open.aweme.common.model.BaseResp

object Share {
    /** The response type of a share. */
    const val TYPE = 4

    class Response : BaseResp() {
        var subErrorCode = 0

        override val type: Int
            get() = TYPE
    }
}
