/*
 * Builds three 24dp outline icons as Compose ImageVectors: a light bulb, EQ sliders and a
 * microphone on a stand. Each icon is built once, when the object is first used, through icon(),
 * which sets a 24-unit viewport and runs a builder block. The blocks add shapes with line(),
 * circle() and strokePath(). Each of these appends its own black path with a 1.6-wide stroke, so
 * all coordinates are viewport units.
 */
package com.zenlaren.audio.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * 线性描边图标（24dp，黑色描边）。
 */
object Flip03Icons {
    /** 灯泡图标 */
    val LightSetting: ImageVector = icon("LightSetting") {
            // Glass circle centred at (12, 9.8) with radius 3.9, spanning x 8.1 to 15.9.
            circle(12f, 9.8f, 3.9f)
            // Two bars under the glass form the base; the lower one is shorter.
            line(10.2f, 15.6f, 13.8f, 15.6f)
            line(10.7f, 17.9f, 13.3f, 17.9f)
            // Rays: one vertical, two diagonal and two horizontal at the glass's centre height
            // 9.8.
            line(12f, 1.6f, 12f, 3f)
            line(7.1f, 3.7f, 8.1f, 4.7f)
            line(16.9f, 3.7f, 15.9f, 4.7f)
            line(4.4f, 9.8f, 5.9f, 9.8f)
            line(18.1f, 9.8f, 19.6f, 9.8f)
        }

    /** EQ 调整图标 */
    val EqSetting: ImageVector = icon("EqSetting") {
            // Three slider rows at y 7, 12 and 17. Each track stops 2.2 from its knob centre, for
            // example 14.9 − 2.2 = 12.7, which is 0.2 beyond the radius-2 knob.
            line(4f, 7f, 12.7f, 7f)
            circle(14.9f, 7f, 2f)
            line(17.1f, 7f, 20f, 7f)
            line(4f, 12f, 5.7f, 12f)
            circle(7.9f, 12f, 2f)
            line(10.1f, 12f, 20f, 12f)
            line(4f, 17f, 14.7f, 17f)
            circle(16.9f, 17f, 2f)
            line(19.1f, 17f, 20f, 17f)
        }

    /** 话筒 + 混响图标 */
    val ReverbSetting: ImageVector = icon("ReverbSetting") {
            strokePath {
                moveTo(9.6f, 5.2f)
                // The chord 4.8 equals twice the radius 2.4, so each arc is a semicircle and the
                // body is a capsule 4.8 wide.
                arcTo(2.4f, 2.4f, 0f, true, true, 14.4f, 5.2f)
                lineTo(14.4f, 8.8f)
                arcTo(2.4f, 2.4f, 0f, true, true, 9.6f, 8.8f)
                close()
            }
            line(10.7f, 5.6f, 13.3f, 5.6f)
            line(10.7f, 7.6f, 13.3f, 7.6f)

            strokePath {
                moveTo(7.4f, 7.6f)
                // The sweep flag is false, so the half-ellipse bows downward, bottoming at 7.6 +
                // 6.8 = 14.4, where the stand begins.
                arcTo(4.6f, 6.8f, 0f, true, false, 16.6f, 7.6f)
            }

            line(12f, 14.4f, 12f, 19f)
            line(8.8f, 20.6f, 15.2f, 20.6f)
        }

    /**
     * The viewport matches the 24dp size, so one path unit is one dp.
     */
    private fun icon(name: String, block: ImageVector.Builder.() -> Unit): ImageVector =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply(block).build()

    private fun ImageVector.Builder.line(
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
    ) = strokePath {
        moveTo(x1, y1)
        lineTo(x2, y2)
    }

    /**
     * Open strokes get round caps and joins, so line ends look soft.
     */
    private fun ImageVector.Builder.strokePath(block: PathBuilder.() -> Unit) =
        addPath(
            pathData = PathBuilder().apply(block).nodes,
            pathFillType = DefaultFillType,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.6f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )

    /**
     * A full circle is drawn as two half arcs between opposite points, because an arc ending at
     * its own start draws nothing. The path is closed, so it has no ends for a cap.
     */
    private fun ImageVector.Builder.circle(cx: Float, cy: Float, r: Float) =
        addPath(
            pathData = PathBuilder().apply {
                moveTo(cx - r, cy)
                arcTo(r, r, 0f, true, true, cx + r, cy)
                arcTo(r, r, 0f, true, true, cx - r, cy)
                close()
            }.nodes,
            pathFillType = DefaultFillType,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.6f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
        )
}
