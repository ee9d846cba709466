/*
 * Launches DouYinEntryActivity with hand-built result intents and checks the toasts it shows. A
 * successful share shows none, and a failed one shows a message carrying errorCode, subCode and
 * errorMsg. An intent that holds no response shows an intent-error message.
 */
package com.elrero.ji.douyinapi

import android.content.Intent
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DouYinEntryActivityTest {

    private fun launch(intent: Intent) {
        // Only create() runs, so anything shown comes from onCreate handling the launch intent.
        Robolectric.buildActivity(DouYinEntryActivity::class.java, intent).create()
    }

    @Test
    fun shareResultShowsItsFailureCodesOnlyOnFailure() {
        launch(
            Intent(RuntimeEnvironment.getApplication(), DouYinEntryActivity::class.java)
                .putExtra(DouYinOpenApi.EXTRA_TYPE, Share.TYPE)
                .putExtra(DouYinOpenApi.EXTRA_ERROR_CODE, 0)
        )
        // Error code 0 counts as success, so no toast may have been shown yet.
        assertEquals(0, ShadowToast.shownToastCount())

        launch(
            Intent(RuntimeEnvironment.getApplication(), DouYinEntryActivity::class.java)
                .putExtra(DouYinOpenApi.EXTRA_TYPE, Share.TYPE)
                .putExtra(DouYinOpenApi.EXTRA_ERROR_CODE, -2)
                .putExtra(DouYinOpenApi.EXTRA_SUB_ERROR_CODE, 20013)
                .putExtra(DouYinOpenApi.EXTRA_ERROR_MSG, "cancel")
        )

        assertEquals(
            "分享失败 errorCode: -2, subCode: 20013, errorMsg: cancel",
            ShadowToast.getTextOfLatestToast()
        )
    }

    @Test
    fun intentWithoutResponseShowsIntentError() {
        // With no extras, handleIntent finds no share type and calls onErrorIntent instead of
        // onResp.
        launch(Intent(RuntimeEnvironment.getApplication(), DouYinEntryActivity::class.java))

        assertEquals("Intent出错", ShadowToast.getTextOfLatestToast())
    }
}
