/*
 * Turns the step counter's running total into per-hour and per-day step and distance totals kept
 * in SharedPreferences, and returns them as lists for display. init stores the application context
 * and calls startTracking. startTracking sends a broadcast to StepDailySaver when the saved date
 * is not today, then schedules an exact alarm for the next midnight. StepTrackingService passes
 * each sensor reading to onStepCountChanged, which adds the growth since the last reading to the
 * current hour and date. init must run before any other member is used, because context is
 * lateinit and every store is opened from it.
 */
package com.elrero.ji

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorManager
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object StepTracker {

    private var sensorManager: SensorManager? = null
    private var stepSensor: Sensor? = null

    @SuppressLint("StaticFieldLeak")
    lateinit var context: Context
    /**
     * Every distance uses this fixed stride: steps times 0.7 gives meters, so 100 steps count as
     * 70 m.
     */
    private const val STEP_LENGTH_METERS = 0.7f

    /**
     * Last raw counter value seen by this process; -1 means none yet, so the next reading only
     * sets it and adds nothing.
     */
    private var lastSensorSteps = -1
    private var lastSavedHour = -1

    fun init(ctx: Context) {
        // The application context is kept, so the singleton does not hold on to an activity.
        context = ctx.applicationContext
        startTracking()
    }

    // 每日数据保存的日期键常量
    const val PREFS_NAME = "step_tracker_prefs"
    const val KEY_LAST_SAVED_DATE = "last_saved_date"

    /**
     * Opened on first use, so context must already be set by init.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Compares the stored yyyy-MM-dd string with today's date. Any difference, including no stored
     * value on the very first run, sends the broadcast.
     */
    private fun checkDateAndMaybeTriggerReset() {
        val lastSavedDate = prefs.getString(KEY_LAST_SAVED_DATE, null)
        val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        if (lastSavedDate != todayDate) {
            Log.d("StepTracker", "跨天了，发送 StepDailySaver 广播")
            val intent = Intent(context, StepDailySaver::class.java)
            context.sendBroadcast(intent)
            // Today is saved after the broadcast, so later calls on the same day take the else
            // branch and do not broadcast again.
            prefs.edit().putString(KEY_LAST_SAVED_DATE, todayDate).apply()
        } else {
            Log.d("StepTracker", "未跨天，无需重置")
        }
    }

    fun startTracking() {
        checkDateAndMaybeTriggerReset()
        registerMidnightAlarm(context)
    }

    fun registerMidnightAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, StepDailySaver::class.java)

        // The same request code 0 and the same explicit intent give the same PendingIntent each
        // time, so a new alarm replaces the earlier one and does not add another.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Example: at 15:30 this becomes 00:00:00.000 today, then adding one day gives the coming
        // midnight.
        val calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            add(Calendar.DAY_OF_YEAR, 1)
        }

        // 明天 0 点触发一次数据保存
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pendingIntent)
    }

    /**
     * The counter value keeps growing, so the steps taken are the difference between two readings.
     * Each date gets one stored base value. The first reading of a date only records that base,
     * and the first reading of a process only sets lastSensorSteps; neither is counted.
     */
    fun onStepCountChanged(currentSteps: Int) {

        val hourlyStepData = context.getSharedPreferences("step_data", Context.MODE_PRIVATE)
        val hourlyDistanceData = context.getSharedPreferences("distance_data", Context.MODE_PRIVATE)
        val stepMeta = context.getSharedPreferences("step_meta", Context.MODE_PRIVATE)
        val dailyTotalSteps = context.getSharedPreferences("step_daily_total", Context.MODE_PRIVATE)
        val dailyTotalDistance =
            context.getSharedPreferences("distance_daily_total", Context.MODE_PRIVATE)

        val calendar = Calendar.getInstance()
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.time)
        val baseKey = "base_steps_$today"

        // The base key includes the date, so the first reading after midnight is recorded as a new
        // base and adds nothing.
        val baseSteps = stepMeta.getInt(baseKey, -1)

        if (baseSteps == -1) {
            // 今天第一次保存基准值
            stepMeta.edit().putInt(baseKey, currentSteps).apply()
            lastSensorSteps = currentSteps
            return
        }

        // 如果 lastSensorSteps 是初始值，初始化一下
        if (lastSensorSteps == -1) {
            // This happens after a process restart; counting the full counter value here would add
            // every step since boot.
            lastSensorSteps = currentSteps
            return
        }

        // 计算当前一次的新增步数
        val newStepCount = currentSteps - lastSensorSteps
        // Example: last value 1200 and current value 1250 gives 50 steps and 35.0 m, added to this
        // hour and to today. A drop, such as the counter going back to zero after a reboot, or a
        // jump above 10000, only resyncs the last value.
        if (newStepCount in 0..10000) {
            val stepKey = "hour_step_$currentHour"
            val distanceKey = "hour_distance_$currentHour"

            val current = hourlyStepData.getInt(stepKey, 0)
            hourlyStepData.edit().putInt(stepKey, current + newStepCount).apply()

            val distanceIncrement = newStepCount * STEP_LENGTH_METERS
            val currentDistance = hourlyDistanceData.getFloat(distanceKey, 0f)
            hourlyDistanceData.edit().putFloat(distanceKey, currentDistance + distanceIncrement)
                .apply()

            lastSensorSteps = currentSteps
            lastSavedHour = currentHour

            // The daily stores use the date string itself as the key, which is what the 7-day and
            // month readers look up.
            val dailyStep = dailyTotalSteps.getInt(today, 0)
            val dailyDistance = dailyTotalDistance.getFloat(today, 0f)

            dailyTotalSteps.edit().putInt(today, dailyStep + newStepCount).apply()
            dailyTotalDistance.edit().putFloat(today, dailyDistance + distanceIncrement)
                .apply()
        } else {
            lastSensorSteps = currentSteps
        }
    }

    fun getTodayHourlySteps(): List<Int> {
        val sharedPrefs = context.getSharedPreferences("step_data", Context.MODE_PRIVATE)
        // Index equals hour of day, 0 to 23. The keys hold only the hour, with no date, and a
        // missing hour reads as 0.
        return List(24) { hour -> sharedPrefs.getInt("hour_step_$hour", 0) }
    }

    fun getTodayHourlyDistance(): List<Double> {
        val sharedPrefs =
            context.getSharedPreferences("distance_data", Context.MODE_PRIVATE)
        return List(24) { hour -> sharedPrefs.getFloat("hour_distance_$hour", 0f).toDouble() }
    }

    fun getLast7DaysSteps(): List<Int> {
        val sharedPrefs =
            context.getSharedPreferences("step_daily_total", Context.MODE_PRIVATE)
        val cal = Calendar.getInstance()
        // Oldest day first: index 0 is six days ago and index 6 is today. The calendar is reset to
        // now on each pass, so the offsets do not add up.
        return (6 downTo 0).map { daysAgo ->
            cal.time = Date()
            cal.add(Calendar.DAY_OF_YEAR, -daysAgo)
            val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
            sharedPrefs.getInt(dateStr, 0)
        }
    }

    fun getLast7DaysDistance(): List<Double> {
        val sharedPrefs =
            context.getSharedPreferences("distance_daily_total", Context.MODE_PRIVATE)
        val cal = Calendar.getInstance()
        return (6 downTo 0).map { daysAgo ->
            cal.time = Date()
            cal.add(Calendar.DAY_OF_YEAR, -daysAgo)
            val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
            sharedPrefs.getFloat(dateStr, 0f).toDouble()
        }
    }

    /**
     * Builds one value per day from the day after the same date last month through today, in
     * order. Days with nothing stored give 0.
     */
    fun getLastMonthToTodaySteps(): List<Int> {
        val sharedPrefs = context.getSharedPreferences("step_daily_total", Context.MODE_PRIVATE)
        val today = Calendar.getInstance()
        val calendar = Calendar.getInstance()
        calendar.time = today.time
        calendar.add(Calendar.MONTH, -1)
        calendar.add(Calendar.DAY_OF_MONTH, 1)  // 上月同一天的后一天，即最近一个月的第一天

        val result = mutableListOf<Int>()
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Both calendars share the same instant, so today itself passes the check. Example: on the
        // 15th, after a 30-day month, the list covers the 16th through the 15th, which is 30
        // entries.
        while (!calendar.after(today)) {
            val dateStr = sdf.format(calendar.time)
            val steps = sharedPrefs.getInt(dateStr, 0)
            result.add(steps)
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        return result
    }

    fun getLastMonthToTodayDistance(): List<Double> {
        val sharedPrefs = context.getSharedPreferences("distance_daily_total", Context.MODE_PRIVATE)
        val today = Calendar.getInstance()
        val calendar = Calendar.getInstance()
        calendar.time = today.time
        calendar.add(Calendar.MONTH, -1)
        calendar.add(Calendar.DAY_OF_MONTH, 1)

        val result = mutableListOf<Double>()
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        while (!calendar.after(today)) {
            val dateStr = sdf.format(calendar.time)
            val distance = sharedPrefs.getFloat(dateStr, 0f).toDouble()
            result.add(distance)
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        return result
    }
}
