package com.elrero.ji

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fired by the midnight alarm and by StepTracker's missed-day check: starts the new day's hourly
 * data (the daily totals stay), records today as the last saved date and arms the next midnight.
 */
class StepDailySaver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        context.getSharedPreferences("step_data", Context.MODE_PRIVATE).edit().clear().apply()
        context.getSharedPreferences("distance_data", Context.MODE_PRIVATE).edit().clear().apply()
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        context.getSharedPreferences(StepTracker.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(StepTracker.KEY_LAST_SAVED_DATE, today).apply()
        StepTracker.registerMidnightAlarm(context)
    }
}
