// Stand-in for the Douyin open SDK, which no registry here serves: only what DouYinEntryActivity uses.
package com.bytedance.sdk.open.aweme.common.model

/** A request that the Douyin app sends in. */
abstract class BaseReq
