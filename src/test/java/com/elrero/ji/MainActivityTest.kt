/*
 * Checks that launching MainActivity starts StepTrackingService and leaves exactly one midnight
 * wake-up alarm; the alarm check is internal so StepTrackingTest can reuse it after its midnight
 * broadcast.
 */
package com.elrero.ji

import android.app.AlarmManager
import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** The one alarm that is armed, which must be a wake-up at the midnight that starts tomorrow. */
internal fun assertArmedForNextMidnight() {
    val alarmManager = RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)
    val alarms = shadowOf(alarmManager).scheduledAlarms
    // Zeroing the time of day and then adding a day gives the coming midnight; Calendar carries
    // over month and year ends, so a run on a month's last day expects the first of the next
    // month.
    val nextMidnight = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        add(Calendar.DAY_OF_YEAR, 1)
    }.timeInMillis
    assertEquals(1, alarms.size)
    assertEquals(nextMidnight, alarms[0].triggerAtMs)
    assertEquals(AlarmManager.RTC_WAKEUP, alarms[0].getType())
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchStartsStepServiceAndArmsNextMidnight() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val context = RuntimeEnvironment.getApplication()

        // The shadow only records the startForegroundService call from onCreate, so the test reads
        // that intent back.
        val started = shadowOf(context).nextStartedService
        assertEquals(ComponentName(context, StepTrackingService::class.java), started.component)
        assertArmedForNextMidnight()
    }
}
