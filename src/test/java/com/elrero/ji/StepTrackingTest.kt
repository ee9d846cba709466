/*
 * Feeds synthetic step-counter readings in and checks the hourly, weekly and monthly figures
 * StepTracker reports. It also covers the midnight reset reached through the scheduled alarm, and
 * checks that a relaunch on the same day keeps the counts. Each test starts from a set-up activity
 * plus a created service, so readings reach whichever listener was registered during that startup.
 */
package com.elrero.ji

import android.app.AlarmManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.SensorBuilder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StepTrackingTest {

    private val context = RuntimeEnvironment.getApplication()
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private val stepCounter = SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_COUNTER).build()
    /**
     * Taken once when the test object is built; it indexes the 24-slot hourly lists.
     */
    private val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

    @Before
    fun start() {
        // Added before anything starts so the code started below can find a step counter.
        shadowOf(sensorManager).addSensor(stepCounter)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Robolectric only records the startForegroundService call from onCreate, so the service
        // is created here by hand.
        Robolectric.buildService(StepTrackingService::class.java).create()
        // Runs the work posted to the main thread during startup.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun read(vararg totals: Int) = totals.forEach { total ->
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(stepCounter, floatArrayOf(total.toFloat())).build()
        )
    }

    @Test
    fun readingsCreditTheirDifferencesToThisHourAndToday() {
        // The first reading only anchors; the rest add 0, 120 and 30, giving 150 steps, and the
        // expected 105.0 of distance works out to 0.7 per step.
        read(1000, 1000, 1120, 1150)

        assertEquals(150, StepTracker.getTodayHourlySteps()[hour])
        assertEquals(105.0, StepTracker.getTodayHourlyDistance()[hour], 0.001)
        assertEquals(150, StepTracker.getLast7DaysSteps()[6])
        assertEquals(150, StepTracker.getLastMonthToTodaySteps().last())
    }

    @Test
    fun droppingReadingCreditsNothingAndReanchors() {
        // 1000 to 1150 credits 150; the drop to 20 credits nothing and becomes the new anchor, so
        // 50 afterwards adds 30 for 180.
        read(1000, 1150, 20)
        assertEquals(150, StepTracker.getTodayHourlySteps()[hour])

        read(50)
        assertEquals(180, StepTracker.getTodayHourlySteps()[hour])
    }

    @Test
    fun midnightClearsHourlyDataKeepsTotalsAndRearms() {
        read(1000, 1150)
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        // Firing the one scheduled alarm is expected to reach StepDailySaver, which clears the
        // step_data and distance_data stores, writes today's date and rearms; idling lets that
        // broadcast run.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(List(24) { 0 }, StepTracker.getTodayHourlySteps())
        assertEquals(List(24) { 0.0 }, StepTracker.getTodayHourlyDistance())
        // Daily totals are kept outside the cleared hourly stores, so the 150 stays in the week's
        // last slot.
        assertEquals(150, StepTracker.getLast7DaysSteps()[6])
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val savedDate = context.getSharedPreferences(StepTracker.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(StepTracker.KEY_LAST_SAVED_DATE, null)
        assertEquals(today, savedDate)
        assertArmedForNextMidnight()
    }

    @Test
    fun secondStartOnTheSameDayClearsNothing() {
        read(1000, 1150)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(150, StepTracker.getTodayHourlySteps()[hour])
    }
}
