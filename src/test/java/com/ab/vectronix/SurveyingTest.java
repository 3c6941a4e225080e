package com.ab.vectronix;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.telradex.common.units.FieldFormatter;

import org.junit.Test;

import stub.device.Rangefinder;

public class SurveyingTest extends AppTestBase {

    private static void first(SurveyingActivity survey, Rangefinder rf, double range, double azimuth, double inclination) {
        shot(survey, rf, range, azimuth, inclination);
        waitFor("the first point", () -> survey.range1 != null);
        assertEquals("Perform second measurement.", text(survey, R.id.tv_instructions));
    }

    private static void second(SurveyingActivity survey, Rangefinder rf, double range, double azimuth, double inclination) {
        shot(survey, rf, range, azimuth, inclination);
        waitFor("the second point", () -> survey.surveyMode == SurveyingActivity.SURVEY_OFF);
        assertEquals(View.VISIBLE, survey.findViewById(R.id.ll_results).getVisibility());
    }

    private static void shot(SurveyingActivity survey, Rangefinder rf, double range, double azimuth, double inclination) {
        rf.range = range;
        rf.azimuth = azimuth;
        rf.inclination = inclination;
        survey.findViewById(R.id.survery_measurenow).performClick();
    }

    private static String text(SurveyingActivity survey, int id) {
        return ((TextView) survey.findViewById(id)).getText().toString();
    }

    @Test
    public void twoShotsGiveWidthHeightAndLengthBetweenThePoints() {
        Rangefinder rf = pair();
        SurveyingActivity survey = connect(SurveyingActivity.class);
        assertEquals("START", survey.tv_startWidthHeight.getText().toString());

        survey.findViewById(R.id.ll_startWidthHeight).performClick();
        assertEquals("STOP", survey.tv_startWidthHeight.getText().toString());
        assertEquals("Perform first measurement.", survey.tv_instructions.getText().toString());
        first(survey, rf, 300, 0, 0);
        second(survey, rf, 320, 10, 5);

        // first point (300, 0, 0); second at 320 yd, 10 degrees right and 5 degrees up
        double x2 = 320 * Math.cos(Math.toRadians(5)) * Math.cos(Math.toRadians(10));
        double y2 = 320 * Math.cos(Math.toRadians(5)) * Math.sin(Math.toRadians(10));
        double z2 = 320 * Math.sin(Math.toRadians(5));
        double width = Math.hypot(300 - x2, y2);
        assertEquals(FieldFormatter.Format(width, 7), survey.tv_width.getText().toString());
        assertEquals(FieldFormatter.Format(z2, 7), survey.tv_height.getText().toString());
        assertEquals(FieldFormatter.Format(Math.hypot(width, z2), 7), survey.tv_distance.getText().toString());
        assertEquals("57", survey.tv_width.getText().toString());
        assertEquals("28", survey.tv_height.getText().toString());
        assertEquals("START", survey.tv_startWidthHeight.getText().toString());
        assertEquals("320.00", text(survey, R.id.r2_rng));
        assertEquals("10.00", text(survey, R.id.r2_az));
        assertEquals(String.format("%.2f", z2), text(survey, R.id.r2_z));
        assertEquals(View.GONE, survey.findViewById(R.id.ll_distance).getVisibility());

        // STOP before the second shot drops the first one; a slope survey shows the length only
        survey.findViewById(R.id.ll_startSlope).performClick();
        first(survey, rf, 100, 0, 0);
        survey.findViewById(R.id.ll_startSlope).performClick();
        survey.findViewById(R.id.ll_startSlope).performClick();
        assertEquals("Perform first measurement.", survey.tv_instructions.getText().toString());
        first(survey, rf, 200, 90, 0);
        second(survey, rf, 200, 180, 0);
        assertEquals(FieldFormatter.Format(200 * Math.sqrt(2), 7), survey.tv_distance.getText().toString());
        assertEquals(View.VISIBLE, survey.findViewById(R.id.ll_distance).getVisibility());
        assertEquals(View.GONE, survey.findViewById(R.id.ll_width).getVisibility());
    }
}
