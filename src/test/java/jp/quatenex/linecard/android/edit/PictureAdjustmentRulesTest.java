/*
 * Checks three PictureAdjustmentCalculator methods. calcAdjustment turns two snapshots of finger
 * positions into a shift, a scale and a turn. calcRotation finds the shorter angle between two
 * directions in radians. merge combines two adjustments. fingers() builds the points from flat x,y
 * pairs, and assertAdjustment compares each field to within 0.001.
 */
package jp.quatenex.linecard.android.edit;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The maths that turns finger moves into a picture's shift, zoom and turn. */
@RunWith(RobolectricTestRunner.class)
public class PictureAdjustmentRulesTest {

    private static List<PointF> fingers(float... xy) {
        // Integer division, so an odd count of numbers drops the last one.
        PointF[] points = new PointF[xy.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(xy[2 * i], xy[2 * i + 1]);
        }
        return Arrays.asList(points);
    }

    private static void assertAdjustment(float dx, float dy, float scale, float degrees, PictureAdjustment actual) {
        assertEquals("dx", dx, actual.dx, 0.001);
        assertEquals("dy", dy, actual.dy, 0.001);
        assertEquals("scale", scale, actual.scale, 0.001);
        assertEquals("degrees", degrees, actual.rotationInDegree, 0.001);
    }

    @Test
    public void dragShiftsPinchScalesByTheSpreadAndTwistTurnsClockwisePositive() {
        // One finger moving from (10,50) to (40,30) gives the shift (30,-20), with scale 1 and no
        // turn.
        assertAdjustment(30, -20, 1, 0, PictureAdjustmentCalculator.calcAdjustment(fingers(10, 50), fingers(40, 30)));
        // The spread grows from 20 to 60, giving scale 3. The midpoint moves from x=100 to x=105,
        // giving a shift of 5.
        assertAdjustment(5, 0, 3, 0,
                PictureAdjustmentCalculator.calcAdjustment(fingers(90, 0, 110, 0), fingers(75, 0, 135, 0)));
        // Right finger moves down, left finger up: clockwise on screen.
        assertAdjustment(0, 0, 1, 90,
                PictureAdjustmentCalculator.calcAdjustment(fingers(-10, 0, 10, 0), fingers(0, -10, 0, 10)));
        // With no earlier fingers the result is the identity.
        assertAdjustment(0, 0, 1, 0, PictureAdjustmentCalculator.calcAdjustment(
                Collections.<PointF>emptyList(), fingers(1, 1)));
    }

    @Test
    public void turnTakesTheShorterWayAcrossTheHalfTurn() {
        // From 170° to -170° the shorter way is +20° across the half turn, not -340°.
        assertEquals(Math.toRadians(20), PictureAdjustmentCalculator.calcRotation(Math.toRadians(170),
                Math.toRadians(-170)), 1e-9);
        assertEquals(Math.toRadians(-20), PictureAdjustmentCalculator.calcRotation(Math.toRadians(-170),
                Math.toRadians(170)), 1e-9);
    }

    @Test
    public void mergeAddsShiftsAndTurnsMultipliesScalesAndIgnoresABrokenScale() {
        PictureAdjustment first = new PictureAdjustment(1, 2, 2, 10);
        // The shifts add (1+3, 2+4), the scales multiply (2 × 1.5 = 3) and the turns add (10+5 =
        // 15).
        assertAdjustment(4, 6, 3, 15, PictureAdjustmentCalculator.merge(first, new PictureAdjustment(3, 4, 1.5f, 5)));
        // A NaN or infinite scale leaves the first adjustment whole, including its shift and turn.
        assertAdjustment(1, 2, 2, 10, PictureAdjustmentCalculator.merge(first, new PictureAdjustment(0, 0, Float.NaN, 0)));
        assertAdjustment(1, 2, 2, 10,
                PictureAdjustmentCalculator.merge(first, new PictureAdjustment(0, 0, Float.POSITIVE_INFINITY, 0)));
    }
}
