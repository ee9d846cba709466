/*
 * Foreground service that listens to the hardware step counter and passes each reading to
 * StepTracker.onStepCountChanged. onCreate first moves the service to the foreground with a
 * low-importance notification, then registers for TYPE_STEP_COUNTER if the device has that sensor,
 * and onDestroy unregisters. StepTracker.init must already have run in this process before the
 * first reading arrives, because StepTracker.context is lateinit.
 */
package com.elrero.ji

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import android.util.Log

class StepTrackingService : Service(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private var stepSensor: Sensor? = null

    override fun onCreate() {
        super.onCreate()
        Log.d("StepTrackingService", "服务创建，注册传感器监听")
        // Goes to the foreground before any sensor work, so the notification is in place from the
        // start.
        startForegroundService()

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)  // 计步传感器类型

        // Without the sensor nothing is registered and the service stays running with no input.
        if (stepSensor != null) {
            sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL)
        } else {
            Log.w("StepTrackingService", "无计步传感器")
        }
    }

    private fun startForegroundService() {
        val channelId = "step_tracking_channel"
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(channelId, "Step Tracking Service", NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(channel)

        val notification = Notification.Builder(this, channelId)
            .setContentTitle("步数监测服务")
            .setContentText("正在后台监听步数传感器")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .build()

        startForeground(1, notification)
    }

    /**
     * Returning null means no component can bind, so the service only runs when started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        sensorManager.unregisterListener(this)
        Log.d("StepTrackingService", "服务销毁，取消监听")
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor?.type == Sensor.TYPE_STEP_COUNTER) {
            // values[0] is the running step total since boot, sent as a float, so it is converted
            // to an int here.
            val currentStepCount = event.values[0].toInt()
            Log.d("StepTrackingService", "检测到步数变化：$currentStepCount")
            StepTracker.onStepCountChanged(currentStepCount)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // 可选处理
    }
}
