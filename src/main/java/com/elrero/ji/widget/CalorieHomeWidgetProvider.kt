/*
 * Draws a home-screen calorie widget as one bitmap and shows it in a single image view.
 * saveAndRefresh stores the day's numbers in private SharedPreferences, stamped with today's date,
 * and then redraws every placed instance. The system callbacks redraw from whatever is stored.
 * updateWidget turns the widget's size options into pixels and zeroes daily values not saved
 * today. It gets the image from renderWidget and adds a tap intent that opens MainActivity.
 * renderWidget places everything in a 347×182 design space scaled into a centered frame, reusing
 * one Paint whose size, typeface, color and shadow are reset before each element.
 */
package com.elrero.ji.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.widget.RemoteViews
import com.elrero.ji.MainActivity
import com.elrero.ji.R
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * Receives the widget broadcasts for this provider; every callback ends in a full redraw, since
 * the content is a freshly drawn bitmap rather than bound views.
 */
class CalorieHomeWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Each id is drawn separately because each instance can have its own size options and so
        // its own bitmap size.
        appWidgetIds.forEach { widgetId ->
            updateWidget(context, appWidgetManager, widgetId)
        }
    }

    /**
     * Resizing changes the min width and height options, so the bitmap must be rendered again at
     * the new pixel size.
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
         * The same file is written by saveAndRefresh and read by updateWidget; the keys used in
         * both must stay identical.
         */
        private const val PREFS_NAME = "calorie_home_widget"
        /**
         * Design units: every offset and size in renderWidget is given in this 347×182 space, an
         * aspect ratio of about 1.907.
         */
        private const val DESIGN_WIDTH = 347f
        private const val DESIGN_HEIGHT = 182f

        /**
         * Progress below zero is stored as 0, but values above 1 are kept, so the percent label
         * can read more than 100%.
         */
        fun saveAndRefresh(
            context: Context,
            remaining: Int,
            intake: Int,
            consumed: Int,
            recommended: Int,
            progress: Float,
        ) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt("remaining", remaining)
                .putInt("intake", intake)
                .putInt("consumed", consumed)
                .putInt("recommended", recommended)
                .putFloat("progress", progress.coerceAtLeast(0f))
                .putString("date", LocalDate.now().toString())
                .apply()

            // apply writes to disk later, but SharedPreferences updates its in-memory copy at
            // once, so the redraws below read the new values.
            val manager = AppWidgetManager.getInstance(context)
            // Looks up every placed instance of this provider, which may be none, in which case
            // nothing is drawn.
            val ids = manager.getAppWidgetIds(ComponentName(context, CalorieHomeWidgetProvider::class.java))
            ids.forEach { widgetId -> updateWidget(context, manager, widgetId) }
        }

        private fun updateWidget(
            context: Context,
            manager: AppWidgetManager,
            widgetId: Int,
        ) {
            val options = manager.getAppWidgetOptions(widgetId)
            // The options are in dp and read as 0 when absent; the floors of 250×120 dp keep the
            // layout from collapsing in that case.
            val minWidth = maxOf(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH), 250)
            val minHeight = maxOf(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT), 120)
            val density = context.resources.displayMetrics.density
            // dp to pixels: 250 dp at density 2.75 gives 687.5, rounded to 688; the lower bound of
            // 1 keeps createBitmap from receiving zero.
            val width = (minWidth * density).roundToInt().coerceAtLeast(1)
            val height = (minHeight * density).roundToInt().coerceAtLeast(1)
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Daily values only count when they were saved today.
            val isToday = prefs.getString("date", "") == LocalDate.now().toString()
            val remaining = if (isToday) prefs.getInt("remaining", 0) else 0
            val intake = if (isToday) prefs.getInt("intake", 0) else 0
            val consumed = if (isToday) prefs.getInt("consumed", 0) else 0
            // The recommendation is not date-gated, so yesterday's value still shows after
            // midnight while the other figures reset to 0.
            val recommended = prefs.getInt("recommended", 0)
            val progress = if (isToday) prefs.getFloat("progress", 0f) else 0f

            val views = RemoteViews(context.packageName, R.layout.calorie_home_widget)
            views.setImageViewBitmap(
                R.id.calorie_widget_image,
                renderWidget(context, width, height, remaining, intake, consumed, recommended, progress),
            )
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent for all
            // instances, replacing its contents on each redraw.
            val pendingIntent = PendingIntent.getActivity(
                context,
                4102,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.calorie_widget_image, pendingIntent)
            manager.updateAppWidget(widgetId, views)
        }

        private fun renderWidget(
            context: Context,
            width: Int,
            height: Int,
            remaining: Int,
            intake: Int,
            consumed: Int,
            recommended: Int,
            progress: Float,
        ): Bitmap {
            // The bitmap uses the widget's pixel size; the frame drawn inside it keeps the design
            // ratio.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val background = BitmapFactory.decodeResource(context.resources, R.drawable.widget_calorie_background)
            // Fit a frame with the design aspect ratio, centered in the widget.
            val targetRatio = DESIGN_WIDTH / DESIGN_HEIGHT
            // Example: 688×330 px gives a ratio of 2.085, which is above 1.907, so the frame is
            // 330 high and 629.2 wide, inset 29.4 px on each side.
            val widgetFrame = if (width / height.toFloat() > targetRatio) {
                val frameHeight = height.toFloat()
                val frameWidth = frameHeight * targetRatio
                RectF(
                    (width - frameWidth) / 2f,
                    0f,
                    (width + frameWidth) / 2f,
                    frameHeight,
                )
            } else {
                val frameWidth = width.toFloat()
                val frameHeight = frameWidth / targetRatio
                RectF(
                    0f,
                    (height - frameHeight) / 2f,
                    frameWidth,
                    (height + frameHeight) / 2f,
                )
            }
            // Center-crop the background to the same aspect ratio.
            val sourceRatio = background.width.toFloat() / background.height
            // A background wider than the design ratio loses equal strips left and right; a taller
            // one loses strips top and bottom.
            val sourceRect = if (sourceRatio > targetRatio) {
                val visibleWidth = background.height * targetRatio
                val sourceLeft = (background.width - visibleWidth) / 2f
                Rect(
                    sourceLeft.roundToInt(),
                    0,
                    (sourceLeft + visibleWidth).roundToInt(),
                    background.height,
                )
            } else {
                val visibleHeight = background.width / targetRatio
                val sourceTop = (background.height - visibleHeight) / 2f
                Rect(
                    0,
                    sourceTop.roundToInt(),
                    background.width,
                    (sourceTop + visibleHeight).roundToInt(),
                )
            }
            // One design unit in pixels, for example 629.2 / 347 ≈ 1.813; every later size and
            // offset is multiplied by it.
            val scale = widgetFrame.width() / DESIGN_WIDTH
            val radius = 16f * scale
            val clipPath = Path().apply {
                addRoundRect(widgetFrame, radius, radius, Path.Direction.CW)
            }
            // The rounded clip applies only to the background; restoring it lets the progress
            // bubble and text draw without clipping.
            val checkpoint = canvas.save()
            canvas.clipPath(clipPath)
            canvas.drawBitmap(background, sourceRect, widgetFrame, null)
            canvas.restoreToCount(checkpoint)
            // Recycling is possible because drawBitmap has already copied the pixels into the
            // widget bitmap.
            background.recycle()

            val textColor = Color.rgb(0x2C, 0x2C, 0x37)
            val mutedColor = Color.rgb(0x99, 0x99, 0x99)
            val accentColor = Color.rgb(0x37, 0xD0, 0xDE)
            val trackColor = Color.rgb(0xED, 0xED, 0xED)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }

            // The icon is a 17×17 design-unit square at (14, 15) from the frame's top-left corner.
            val heatIconRect = RectF(
                widgetFrame.left + 14f * scale,
                widgetFrame.top + 15f * scale,
                widgetFrame.left + 31f * scale,
                widgetFrame.top + 32f * scale,
            )
            // Prefer the Flutter asset; fall back to the bundled drawable.
            val heatIcon = try {
                // If opening or reading the asset throws, the bundled drawable is decoded instead.
                context.assets.open("flutter_assets/images/rl@3x.png").use { input ->
                    BitmapFactory.decodeStream(input)
                }
            } catch (e: Exception) {
                BitmapFactory.decodeResource(context.resources, R.drawable.widget_heat_icon)
            }
            canvas.drawBitmap(heatIcon, null, heatIconRect, paint)
            heatIcon.recycle()

            paint.color = textColor
            paint.textSize = scaledSize(scale, 15f)
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            // The label is chosen by the sign of remaining: a negative value means the day's
            // budget is exceeded.
            canvas.drawText(
                if (remaining >= 0) "还可以吃" else "需消耗",
                scaledX(widgetFrame.left, scale, 35f),
                scaledY(widgetFrame.top, scale, 30f),
                paint,
            )

            // Only the magnitude is printed; the sign is shown by the label above and the red
            // color below.
            val remainingText = kotlin.math.abs(remaining).toString()
            paint.textSize = scaledSize(scale, 42f)
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            paint.color = if (remaining < 0) Color.rgb(0xFF, 0x51, 0x51) else textColor
            canvas.drawText(
                remainingText,
                scaledX(widgetFrame.left, scale, 15f),
                scaledY(widgetFrame.top, scale, 91f),
                paint,
            )
            // This is measured while the paint still holds the 42-unit bold size, so "kcal" starts
            // 7 design units after the number's true end. It stays bold and keeps the number's
            // color.
            val remainingWidth = paint.measureText(remainingText)
            paint.textSize = scaledSize(scale, 18f)
            canvas.drawText(
                "kcal",
                scaledX(widgetFrame.left, scale, 15f) + remainingWidth + scaledSize(scale, 7f),
                scaledY(widgetFrame.top, scale, 91f),
                paint,
            )

            // Intake and consumed share the same baselines and width limit and are centered at x =
            // 38 and x = 101 design units.
            drawSmallStat(
                canvas = canvas,
                paint = paint,
                value = intake,
                label = "摄入",
                centerX = scaledX(widgetFrame.left, scale, 38f),
                valueBaseline = scaledY(widgetFrame.top, scale, 129f),
                labelBaseline = scaledY(widgetFrame.top, scale, 153f),
                maxWidth = scaledSize(scale, 58f),
                scale = scale,
                color = mutedColor,
            )
            drawSmallStat(
                canvas = canvas,
                paint = paint,
                value = consumed,
                label = "消耗",
                centerX = scaledX(widgetFrame.left, scale, 101f),
                valueBaseline = scaledY(widgetFrame.top, scale, 129f),
                labelBaseline = scaledY(widgetFrame.top, scale, 153f),
                maxWidth = scaledSize(scale, 58f),
                scale = scale,
                color = mutedColor,
            )

            // The bar spans x 183 to 332 and is 7 units tall; the corner radius of 3.5 equals half
            // the height, so the ends are fully round.
            val barLeft = scaledX(widgetFrame.left, scale, 183f)
            val barTop = scaledY(widgetFrame.top, scale, 121f)
            val barRight = scaledX(widgetFrame.left, scale, 332f)
            val barBottom = scaledY(widgetFrame.top, scale, 128f)
            paint.color = trackColor
            canvas.drawRoundRect(
                RectF(barLeft, barTop, barRight, barBottom),
                scaledSize(scale, 3.5f),
                scaledSize(scale, 3.5f),
                paint,
            )
            // The fill is clamped to 0..1, but the percent text uses the unclamped value. A
            // progress of 1.5 draws a full bar labelled 150%.
            val normalizedProgress = progress.coerceAtLeast(0f)
            val progressRatio = normalizedProgress.coerceIn(0f, 1f)
            val progressRight = barLeft + (barRight - barLeft) * progressRatio
            paint.color = accentColor
            // A progress of zero draws no fill, leaving only the track.
            if (progressRight > barLeft) {
                canvas.drawRoundRect(
                    RectF(barLeft, barTop, progressRight, barBottom),
                    scaledSize(scale, 3.5f),
                    scaledSize(scale, 3.5f),
                    paint,
                )
            }

            val percentText = "${(normalizedProgress * 100).roundToInt()}%"
            paint.textSize = scaledSize(scale, 12f)
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            // The bubble is at least 31 units wide and 22 tall with radius 11, a pill shape. It is
            // centered on the fill's end, so at 0% it straddles the bar's left edge.
            val bubbleWidth = maxOf(paint.measureText(percentText) + scaledSize(scale, 10f), scaledSize(scale, 31f))
            val centerY = (barTop + barBottom) / 2f
            val bubble = RectF(
                progressRight - bubbleWidth / 2f,
                centerY - scaledSize(scale, 11f),
                progressRight + bubbleWidth / 2f,
                centerY + scaledSize(scale, 11f),
            )
            paint.color = Color.WHITE
            // The shadow is set only for the bubble and cleared right after, so the percent text
            // has none.
            paint.setShadowLayer(
                scaledSize(scale, 1f),
                0f,
                scaledSize(scale, 0.5f),
                Color.argb(35, 0, 0, 0),
            )
            canvas.drawRoundRect(bubble, scaledSize(scale, 11f), scaledSize(scale, 11f), paint)
            paint.clearShadowLayer()
            paint.color = accentColor
            // Shifting the center by half of ascent plus descent (ascent is negative) centers the
            // glyphs vertically in the bubble.
            val percentBaseline = bubble.centerY() - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
            canvas.drawText(percentText, bubble.centerX() - paint.measureText(percentText) / 2f, percentBaseline, paint)

            paint.color = mutedColor
            paint.textSize = scaledSize(scale, 13f)
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            // A recommendation of zero or less shows a prompt instead of a number.
            val recommendation = if (recommended > 0) "$recommended kcal" else "≤0，请制定合理计划"
            val lead = "推荐吃 "
            val recommendationWidth = paint.measureText(lead) + paint.measureText(recommendation)
            // The lead and the value are centered together on x = 257 design units.
            val textLeft = scaledX(widgetFrame.left, scale, 257f) - recommendationWidth / 2f
            canvas.drawText(lead, textLeft, scaledY(widgetFrame.top, scale, 153f), paint)
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            canvas.drawText(
                recommendation,
                textLeft + paint.measureText(lead),
                scaledY(widgetFrame.top, scale, 153f),
                paint,
            )

            return bitmap
        }

        /**
         * Draws a number with a smaller " kcal" unit, centered on centerX, shrinking both to fit
         * maxWidth, and then a label centered below.
         */
        private fun drawSmallStat(
            canvas: Canvas,
            paint: Paint,
            value: Int,
            label: String,
            centerX: Float,
            valueBaseline: Float,
            labelBaseline: Float,
            maxWidth: Float,
            scale: Float,
            color: Int,
        ) {
            paint.color = color
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            val valueText = value.toString()
            // Sizes start at 20 and 12 design units; the value size never goes below 13 units.
            var valueSize = 20f * scale
            var unitSize = 12f * scale
            val minimumValueSize = 13f * scale
            // Shrink value and unit text until both fit within maxWidth.
            while (valueSize > minimumValueSize) {
                paint.textSize = valueSize
                val valueWidth = paint.measureText(valueText)
                paint.textSize = unitSize
                val totalWidth = valueWidth + paint.measureText(" kcal")
                if (totalWidth <= maxWidth) break
                valueSize -= 1f * scale
                unitSize = maxOf(9f * scale, valueSize * 0.6f)
            }

            // The text is measured again with the final sizes, because the last measurement in the
            // loop used the sizes from before the last decrement.
            paint.textSize = valueSize
            val valueWidth = paint.measureText(valueText)
            paint.textSize = unitSize
            val unitWidth = paint.measureText(" kcal")
            val totalWidth = valueWidth + unitWidth
            val startX = centerX - totalWidth / 2f
            paint.textSize = valueSize
            canvas.drawText(valueText, startX, valueBaseline, paint)
            paint.textSize = unitSize
            canvas.drawText(" kcal", startX + valueWidth, valueBaseline, paint)

            // The label always uses the minimum value size, whatever shrinking the number needed.
            paint.textSize = minimumValueSize
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            canvas.drawText(label, centerX - paint.measureText(label) / 2f, labelBaseline, paint)
        }

        /**
         * Converts design units to pixels; scaledX and scaledY also add the frame's left or top
         * edge, so their results are canvas coordinates.
         */
        private fun scaledSize(scale: Float, value: Float): Float {
            return value * scale
        }

        private fun scaledX(left: Float, scale: Float, value: Float): Float {
            return left + value * scale
        }

        private fun scaledY(top: Float, scale: Float, value: Float): Float {
            return top + value * scale
        }
    }
}
