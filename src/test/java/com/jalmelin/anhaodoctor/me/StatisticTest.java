/*
 * Checks the statistics screen reached from My answers against consultations the test dates to now
 * in the backend store: the answer count, the revenue, and the chart points for today's weekday
 * and this month. The chart series are read out of the drawn chart views by reflection, through
 * series.
 */
package com.jalmelin.anhaodoctor.me;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.MeActivity;
import com.jalmelin.anhaodoctor.activity.MyAnswerListActivity;
import com.jalmelin.anhaodoctor.activity.StatisticActivity;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;

/** The statistics charts of my answered consultations, from My answers. */
public class StatisticTest extends MeTestCase {

    private static final int HEADER_RIGHT = R.id.layout_activity_headline_right;

    @Test
    public void chartsShowWhatIAnsweredThisWeekAndYear() throws Exception {
        // Today doctor 1 answered two paid consultations, doctor 2 one.
        long now = System.currentTimeMillis() / 1000;
        // Questions 3, 4 and 5 are stamped with the current time in seconds and a price of 2; two
        // are doctor 1's, so the expected figures are 2 answers and 2 × 2 = 4.00 revenue.
        for (int qid : new int[] {3, 4, 5}) {
            backend.store.find("questions", "qid", qid).put("docdateline", now).put("price", 2);
        }
        // The number of doctors is the divisor of the expected average series.
        int doctors = backend.store.list("doctors").length();

        MeActivity me = openMe();
        clickText(me, R.string.my_answer);
        MyAnswerListActivity answers = next(me, MyAnswerListActivity.class);
        click(answers, HEADER_RIGHT);
        StatisticActivity statistic = next(answers, StatisticActivity.class);
        waitUntil(() -> statistic.findViewById(R.id.layout_statistic).getVisibility() == View.VISIBLE);

        LocalDate today = LocalDate.now();
        assertEquals("2", text(statistic, R.id.consult_times));
        assertEquals("4.00", text(statistic, R.id.revenue_count));
        XYSeries mine = series(statistic, R.id.chart_shipment, 0);
        // The week series counts Monday as index 0, so getValue() - 1 picks today's point; a
        // Wednesday, for example, reads index 2.
        assertEquals(2.0, mine.getY(today.getDayOfWeek().getValue() - 1), 0);
        XYSeries average = series(statistic, R.id.chart_shipment, 1);
        // The average is three answers today over all doctors, rounded to two decimals: with 4
        // doctors, round(300 / 4) = 75, which gives 0.75.
        assertEquals(Math.round(300.0 / doctors) / 100.0, average.getY(today.getDayOfWeek().getValue() - 1), 0);
        assertEquals(4.0, series(statistic, R.id.chart_delivery, 0).getY(today.getDayOfWeek().getValue() - 1), 0);

        click(statistic, R.id.rb_statistic_year);
        assertEquals("2", text(statistic, R.id.consult_times));
        // The year view indexes months from 0, so June reads index 5.
        assertEquals(2.0, series(statistic, R.id.chart_shipment, 0).getY(today.getMonthValue() - 1), 0);
    }

    /** The series the chart in the container draws. */
    private static XYSeries series(StatisticActivity statistic, int container, int index) {
        // The chart is the container's first child; its dataset field holds series 0 for my
        // figures and series 1 for the average.
        View chart = ((LinearLayout) statistic.findViewById(container)).getChildAt(0);
        XYMultipleSeriesDataset dataset = ReflectionHelpers.getField(chart, "dataset");
        return dataset.getSeriesAt(index);
    }
}
