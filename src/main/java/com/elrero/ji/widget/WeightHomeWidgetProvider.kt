/*
 * Draws a home-screen widget as one bitmap holding a circular weight-progress gauge, the current,
 * initial and target weights, and a gradient record button, then pushes it through RemoteViews.
 * saveAndRefresh writes the values to private SharedPreferences and redraws every placed instance.
 * onUpdate and onAppWidgetOptionsChanged redraw from whatever is stored; until values are saved,
 * reads default to 0 and the text shows "--". updateWidget sizes the bitmap from the widget's
 * reported minimum dp size, render scales a fixed 177x182 design into it, and two PendingIntents
 * open MainActivity with an extra that names which area was tapped.
 */
package com.elrero.ji.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Bundle
import android.widget.RemoteViews
import com.elrero.ji.MainActivity
import com.elrero.ji.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

class WeightHomeWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { widgetId ->
            updateWidget(context, appWidgetManager, widgetId)
        }
    }

    /**
     * The bitmap's pixel size follows the reported minimum width and height, so a resize needs a
     * fresh render.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    companion object {
        /**
         * Key of the launch-intent extra; its value is ACTION_BODY for a tap on the image or
         * ACTION_RECORD for a tap on the record view.
         */
        const val EXTRA_ACTION = "weight_widget_action"
        const val ACTION_BODY = "body"
        const val ACTION_RECORD = "record"

        private const val PREFS_NAME = "weight_home_widget"
        private const val DESIGN_WIDTH = 177f
        private const val DESIGN_HEIGHT = 182f

        /**
         * Weights are stored as given, and render treats zero or negative as unknown. Only
         * progress is clamped to 0..1 before storing.
         */
        fun saveAndRefresh(
            context: Context,
            current: Float,
            initial: Float,
            target: Float,
            progress: Float,
        ) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putFloat("current", current)
                .putFloat("initial", initial)
                .putFloat("target", target)
                .putFloat("progress", progress.coerceIn(0f, 1f))
                .apply()
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, WeightHomeWidgetProvider::class.java)
            // Covers every instance of this provider, so each placed copy shows the new values at
            // once.
            val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
            widgetIds.forEach { widgetId ->
                updateWidget(context, appWidgetManager, widgetId)
            }
        }

        private fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            widgetId: Int,
        ) {
            val options = appWidgetManager.getAppWidgetOptions(widgetId)
            // The floors of 110 and 120 dp also cover options without these keys, which read as 0.
            // For example, at density 2.75, 110 dp gives 302.5, which rounds to 303 px, and 120 dp
            // gives 330 px.
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).coerceAtLeast(110)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT).coerceAtLeast(120)
            val density = context.resources.displayMetrics.density
            val widthPx = (minWidth * density).roundToInt().coerceAtLeast(1)
            val heightPx = (minHeight * density).roundToInt().coerceAtLeast(1)

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val image = render(
                widthPx = widthPx,
                heightPx = heightPx,
                currentWeight = prefs.getFloat("current", 0f),
                initialWeight = prefs.getFloat("initial", 0f),
                targetWeight = prefs.getFloat("target", 0f),
                progress = prefs.getFloat("progress", 0f),
            )

            val views = RemoteViews(context.packageName, R.layout.weight_home_widget).apply {
                setImageViewBitmap(R.id.weight_widget_image, image)
                // The two distinct request codes keep the PendingIntents apart. Intents that
                // differ only in extras match each other, so with one code FLAG_UPDATE_CURRENT
                // would overwrite the first intent's action extra.
                setOnClickPendingIntent(R.id.weight_widget_image, buildPendingIntent(context, ACTION_BODY, 5201))
                setOnClickPendingIntent(R.id.weight_widget_record_action, buildPendingIntent(context, ACTION_RECORD, 5202))
            }
            appWidgetManager.updateAppWidget(widgetId, views)
        }

        private fun buildPendingIntent(context: Context, action: String, requestCode: Int): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity instance that is already on top
                // and hands it the new intent instead of stacking a second copy.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_ACTION, action)
            }
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * All positions and sizes are written in design units (177x182) and turned into pixels
         * through s(scale). The shared paint is reconfigured before each drawing step.
         */
        private fun render(
            widthPx: Int,
            heightPx: Int,
            currentWeight: Float,
            initialWeight: Float,
            targetWeight: Float,
            progress: Float,
        ): Bitmap {
            val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The smaller ratio keeps the aspect ratio and fits the card inside. For 303x330 px,
            // 303/177 ≈ 1.712 beats 330/182 ≈ 1.813, so the card is about 303x311.6 with left 0
            // and top ≈ 9.2.
            val scale = minOf(widthPx / DESIGN_WIDTH, heightPx / DESIGN_HEIGHT)
            val drawWidth = DESIGN_WIDTH * scale
            val drawHeight = DESIGN_HEIGHT * scale
            val left = (widthPx - drawWidth) / 2f
            val top = (heightPx - drawHeight) / 2f
            val cardRect = RectF(left, top, left + drawWidth, top + drawHeight)
            val cardPath = Path().apply {
                addRoundRect(cardRect, 16f.s(scale), 16f.s(scale), Path.Direction.CW)
            }
            // Clipping before the white fill leaves the rounded corners transparent and trims
            // every later draw to the card.
            canvas.clipPath(cardPath)
            canvas.drawColor(Color.WHITE)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val gaugeCenterX = left + 88.5f.s(scale)
            val gaugeCenterY = top + 58f.s(scale)
            val gaugeRadius = 39f.s(scale)
            // Progress derived from the weights takes priority; the stored progress is used only
            // when the weights can't produce one.
            val safeProgress = calculateProgress(
                currentWeight = currentWeight,
                initialWeight = initialWeight,
                targetWeight = targetWeight,
                fallbackProgress = progress,
            )

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 6f.s(scale)
            paint.strokeCap = Paint.Cap.ROUND
            paint.color = Color.rgb(238, 238, 238)
            // The light-gray full circle is the track, and the coloured arc is drawn over it with
            // the same stroke width.
            canvas.drawCircle(gaugeCenterX, gaugeCenterY, gaugeRadius, paint)
            drawCompatibleGradientArc(
                canvas = canvas,
                paint = paint,
                centerX = gaugeCenterX,
                centerY = gaugeCenterY,
                radius = gaugeRadius,
                progress = safeProgress,
            )
            // The arc helper leaves the paint set to FILL with its end colour. drawCenteredText
            // resets style, shader and colour anyway.
            paint.shader = null
            paint.style = Paint.Style.FILL

            drawCenteredText(canvas, paint, "当前体重", gaugeCenterX, top + 51f.s(scale), 14f.s(scale))
            drawCenteredText(
                canvas,
                paint,
                if (currentWeight > 0f) String.format("%.2f", currentWeight) else "--",
                gaugeCenterX,
                top + 73f.s(scale),
                20f.s(scale),
                bold = true,
            )

            drawCenteredText(canvas, paint, formatOne(initialWeight), left + 47f.s(scale), top + 111f.s(scale), 14f.s(scale), gray = true)
            drawCenteredText(canvas, paint, formatOne(targetWeight), left + 132f.s(scale), top + 111f.s(scale), 14f.s(scale), gray = true)
            drawCenteredText(canvas, paint, "初始体重", left + 47f.s(scale), top + 130f.s(scale), 12f.s(scale), gray = true)
            drawCenteredText(canvas, paint, "目标体重", left + 132f.s(scale), top + 130f.s(scale), 12f.s(scale), gray = true)

            val buttonRect = RectF(
                left + 15f.s(scale),
                top + 140f.s(scale),
                left + 162f.s(scale),
                top + 169f.s(scale),
            )
            // The gradient runs horizontally along the button's vertical centre line, and CLAMP
            // holds the end colours beyond its edges.
            paint.shader = LinearGradient(
                buttonRect.left,
                buttonRect.centerY(),
                buttonRect.right,
                buttonRect.centerY(),
                Color.rgb(61, 220, 200),
                Color.rgb(55, 214, 255),
                Shader.TileMode.CLAMP,
            )
            canvas.drawRoundRect(buttonRect, 14.5f.s(scale), 14.5f.s(scale), paint)
            paint.shader = null
            drawCenteredText(
                canvas,
                paint,
                "+记体重",
                buttonRect.centerX(),
                top + 160f.s(scale),
                16f.s(scale),
                bold = false,
                gray = false,
                color = Color.WHITE,
            )

            return bitmap
        }

        /**
         * Uses one decimal and the default locale; any value of zero or below shows as "--".
         */
        private fun formatOne(value: Float): String = if (value > 0f) String.format("%.1f", value) else "--"

        /**
         * Works for both losing and gaining weight. For initial 80, target 70 and current 75, the
         * result is (80-75)/(80-70) = 0.5. For initial 50, target 60 and current 55, it is also
         * 0.5. Overshooting the target clamps to 1, and moving away from it clamps to 0.
         */
        private fun calculateProgress(
            currentWeight: Float,
            initialWeight: Float,
            targetWeight: Float,
            fallbackProgress: Float,
        ): Float {
            if (currentWeight <= 0f || initialWeight <= 0f || targetWeight <= 0f) {
                return fallbackProgress.coerceIn(0f, 1f)
            }
            // Equal initial and target weights would divide by zero, so only an exact hit counts
            // as complete.
            if (initialWeight == targetWeight) {
                return if (currentWeight == targetWeight) 1f else fallbackProgress.coerceIn(0f, 1f)
            }
            return (if (initialWeight > targetWeight) {
                (initialWeight - currentWeight) / (initialWeight - targetWeight)
            } else {
                (currentWeight - initialWeight) / (targetWeight - initialWeight)
            }).coerceIn(0f, 1f)
        }

        /**
         * Builds a colour ramp along the arc by drawing many short solid-colour arcs, each blended
         * between two fixed colours. It starts at 12 o'clock and runs counterclockwise.
         */
        private fun drawCompatibleGradientArc(
            canvas: Canvas,
            paint: Paint,
            centerX: Float,
            centerY: Float,
            radius: Float,
            progress: Float,
        ) {
            val sweepAngle = 360f * progress.coerceIn(0f, 1f)
            if (sweepAngle <= 0f) return

            val rect = RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
            // Segments are about 3 degrees each. Progress 0.5 gives a 180° sweep and 60 segments.
            // A tiny sweep such as 0.36° rounds to 0 and is raised to 1.
            val segmentCount = max(1, (sweepAngle / 3f).roundToInt())
            val segmentSweep = sweepAngle / segmentCount
            val startColor = Color.rgb(124, 208, 255)
            val endColor = Color.rgb(54, 213, 215)

            paint.shader = null
            paint.style = Paint.Style.STROKE
            // Butt caps for the segmented progress body; the ends get round caps drawn below.
            paint.strokeCap = Paint.Cap.BUTT
            for (index in 0 until segmentCount) {
                // A single segment has no ramp and takes startColor.
                val ratio = if (segmentCount == 1) 0f else index / (segmentCount - 1).toFloat()
                paint.color = blendColor(startColor, endColor, ratio)
                // On Canvas, -90° points to the top, and the negative sweeps below go
                // counterclockwise, so segment i begins i*segmentSweep past the top.
                val startAngle = -90f - index * segmentSweep
                // Each segment reaches 0.35° into the next so that antialiased butt ends leave no
                // hairline gaps.
                val overlap = 0.35f
                canvas.drawArc(rect, startAngle, -(segmentSweep + overlap), false, paint)
            }

            // The stroke width is still the one set in render. Filled circles with half that width
            // act as round caps in the two end colours.
            val capRadius = paint.strokeWidth / 2f
            paint.style = Paint.Style.FILL
            paint.color = startColor
            canvas.drawCircle(centerX, centerY - radius, capRadius, paint)

            // For progress 0.25, endAngle is -180°: cos gives -1 and sin gives 0, so the end cap
            // sits at the circle's left point.
            val endAngle = -90f - sweepAngle
            val endAngleRad = (endAngle * PI.toFloat() / 180f).toDouble()
            paint.color = endColor
            canvas.drawCircle(
                centerX + cos(endAngleRad).toFloat() * radius,
                centerY + sin(endAngleRad).toFloat() * radius,
                capRadius,
                paint,
            )
        }

        /**
         * Interpolates each RGB channel linearly and always returns an opaque colour. Ratio 0.5
         * from (124,208,255) to (54,213,215) gives (89,211,235).
         */
        private fun blendColor(start: Int, end: Int, ratio: Float): Int {
            val clamped = ratio.coerceIn(0f, 1f)
            return Color.rgb(
                (Color.red(start) + (Color.red(end) - Color.red(start)) * clamped).roundToInt(),
                (Color.green(start) + (Color.green(end) - Color.green(start)) * clamped).roundToInt(),
                (Color.blue(start) + (Color.blue(end) - Color.blue(start)) * clamped).roundToInt(),
            )
        }

        private fun drawCenteredText(
            canvas: Canvas,
            paint: Paint,
            text: String,
            centerX: Float,
            baseline: Float,
            textSize: Float,
            bold: Boolean = false,
            gray: Boolean = false,
            color: Int? = null,
        ) {
            // Every paint property the text uses is set here, so state left by earlier arc or
            // gradient drawing cannot leak into the text.
            paint.style = Paint.Style.FILL
            paint.shader = null
            paint.textSize = textSize
            paint.typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
            // An explicit colour wins, then gray, then the dark default.
            paint.color = color ?: if (gray) Color.rgb(153, 153, 153) else Color.rgb(51, 51, 51)
            val width = paint.measureText(text)
            // Centring works only horizontally, from the measured width; the y value is the text
            // baseline, not its centre.
            canvas.drawText(text, centerX - width / 2f, baseline, paint)
        }

        /**
         * Converts design units to pixels for the scale of the current render.
         */
        private fun Float.s(scale: Float): Float = this * scale
    }
}
