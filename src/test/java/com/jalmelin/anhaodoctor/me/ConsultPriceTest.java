/*
 * Turns paid consultation on and then off from the Me tab. Each tap on the check box must show up
 * on the backend's price for doctor 1 and in the current user's isConsultPriceOpen flag. The
 * screen's price text is checked after each tap, and a second visit checks that the on state is
 * kept.
 */
package com.jalmelin.anhaodoctor.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.jalmelin.anhaodoctor.AnhaoApplication;
import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.ConsultPriceActivity;
import com.jalmelin.anhaodoctor.activity.MeActivity;

import org.junit.Test;

/** Turning paid consultation on and off. */
public class ConsultPriceTest extends MeTestCase {

    @Test
    public void turnPriceOnAndOff() throws Exception {
        MeActivity me = openMe();
        clickText(me, R.string.consult_price);
        ConsultPriceActivity price = next(me, ConsultPriceActivity.class);

        click(price, R.id.cb_consult_price);
        // The test waits for both the stored price and the in-app flag, since the screen's text is
        // checked right after.
        waitUntil(() -> doctor(1).optInt("price") == 2 && AnhaoApplication.getApp().getCurrentUser().isConsultPriceOpen);
        // When on, the price is shown as the stored 2 followed by "¥".
        assertEquals("2¥", text(price, R.id.tv_consult_price));

        // The next visit shows it on; turning it off there.
        clickText(me, R.string.consult_price);
        ConsultPriceActivity again = next(me, ConsultPriceActivity.class);
        assertTrue(((CheckBox) again.findViewById(R.id.cb_consult_price)).isChecked());
        assertEquals("2¥", text(again, R.id.tv_consult_price));
        click(again, R.id.cb_consult_price);
        waitUntil(() -> doctor(1).optInt("price") == 0 && !AnhaoApplication.getApp().getCurrentUser().isConsultPriceOpen);
        // When off, the price text is empty instead of showing 0.
        assertEquals("", text(again, R.id.tv_consult_price));
    }
}
