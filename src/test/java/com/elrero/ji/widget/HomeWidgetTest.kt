/*
 * Creates weight and calorie home widgets through the AppWidgetManager shadow and pushes figures
 * with each provider's saveAndRefresh. It then compares the bitmaps the providers put into the
 * widget images. Clicks on widget views fire their pending intents, which must open MainActivity,
 * and the weight widget names the tapped area through EXTRA_ACTION.
 */
package com.elrero.ji.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.elrero.ji.MainActivity
import com.elrero.ji.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeWidgetTest {

    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)
    private val widgets = shadowOf(manager)

    /**
     * Looks up the widget's current view on each call, so it reflects the latest update; it fails
     * if the image holds anything but a BitmapDrawable.
     */
    private fun image(widgetId: Int, imageId: Int): Bitmap =
        (widgets.getViewFor(widgetId).findViewById<ImageView>(imageId)!!.drawable as BitmapDrawable).bitmap

    private fun clickOpens(widgetId: Int, viewId: Int): Intent {
        // performClick fires the pending intent the provider attached, and the shadow records the
        // activity it starts.
        widgets.getViewFor(widgetId).findViewById<View>(viewId)!!.performClick()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(ComponentName(context, MainActivity::class.java), started.component)
        return started
    }

    @Test
    fun weightSaveAndRefreshRedrawsTheBoundWidget() {
        val id = widgets.createWidget(WeightHomeWidgetProvider::class.java, R.layout.weight_home_widget)
        val empty = image(id, R.id.weight_widget_image)

        WeightHomeWidgetProvider.saveAndRefresh(context, 75f, 80f, 70f, 0.5f)
        val saved = image(id, R.id.weight_widget_image)

        val density = context.resources.displayMetrics.density
        // The bitmap is expected at 110 by 120 dp; at density 2.0 that would be 220 by 240 pixels.
        assertEquals(Math.round(110 * density), saved.width)
        assertEquals(Math.round(120 * density), saved.height)
        assertFalse(saved.sameAs(empty))
    }

    @Test
    fun weightProgressFromTheWeightsOverridesTheStoredOne() {
        val id = widgets.createWidget(WeightHomeWidgetProvider::class.java, R.layout.weight_home_widget)
        // Weight 75 lies between 80 and 70, and progress 0.9 and progress 0.1 must draw the same
        // image, so the drawn progress comes from the three weights.
        WeightHomeWidgetProvider.saveAndRefresh(context, 75f, 80f, 70f, 0.9f)
        val high = image(id, R.id.weight_widget_image)
        WeightHomeWidgetProvider.saveAndRefresh(context, 75f, 80f, 70f, 0.1f)

        assertTrue(image(id, R.id.weight_widget_image).sameAs(high))
    }

    @Test
    fun weightTapsOpenMainActivityNamingTheArea() {
        val id = widgets.createWidget(WeightHomeWidgetProvider::class.java, R.layout.weight_home_widget)

        val record = clickOpens(id, R.id.weight_widget_record_action)
        assertEquals("record", record.getStringExtra(WeightHomeWidgetProvider.EXTRA_ACTION))
        val body = clickOpens(id, R.id.weight_widget_image)
        assertEquals("body", body.getStringExtra(WeightHomeWidgetProvider.EXTRA_ACTION))
    }

    @Test
    fun calorieDrawsAndItsTapOpensMainActivity() {
        val id = widgets.createWidget(CalorieHomeWidgetProvider::class.java, R.layout.calorie_home_widget)
        val empty = image(id, R.id.calorie_widget_image)

        CalorieHomeWidgetProvider.saveAndRefresh(context, 500, 1200, 300, 1800, 0.4f)

        assertFalse(image(id, R.id.calorie_widget_image).sameAs(empty))
        assertEquals(Intent.ACTION_MAIN, clickOpens(id, R.id.calorie_widget_image).action)
    }

    @Test
    fun calorieFiguresFromAnotherDateReadAsZeroButTheRecommended() {
        val id = widgets.createWidget(CalorieHomeWidgetProvider::class.java, R.layout.calorie_home_widget)
        // A zero-consumption rendering with the same recommended 1800 serves as the reference for
        // how a stale day should look.
        CalorieHomeWidgetProvider.saveAndRefresh(context, 0, 0, 0, 1800, 0f)
        val zeroed = image(id, R.id.calorie_widget_image)
        CalorieHomeWidgetProvider.saveAndRefresh(context, 500, 1200, 300, 1800, 0.4f)
        assertFalse(image(id, R.id.calorie_widget_image).sameAs(zeroed))

        // Backdating the stored date and calling onUpdate directly makes the provider redraw from
        // what it stored, which must now match the zeroed reference.
        context.getSharedPreferences("calorie_home_widget", Context.MODE_PRIVATE).edit()
            .putString("date", "2000-01-01").apply()
        CalorieHomeWidgetProvider().onUpdate(context, manager, intArrayOf(id))

        assertTrue(image(id, R.id.calorie_widget_image).sameAs(zeroed))
    }
}
