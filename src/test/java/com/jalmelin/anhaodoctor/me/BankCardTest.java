/*
 * Covers the bank card screen reached from the Me tab. One test adds a card: a short number is
 * refused, a full one is saved, the fields lock, and editing then changes only the bank. Each save
 * is checked in doctor 1's record on the backend. The other test puts a card into that record
 * before opening the screen, then checks that its fields are filled from it and locked.
 */
package com.jalmelin.anhaodoctor.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.BankCardActivity;
import com.jalmelin.anhaodoctor.activity.MeActivity;

import org.json.JSONObject;
import org.junit.Test;

/** My bank card: adding one, changing it, and showing the one on file. */
public class BankCardTest extends MeTestCase {

    /**
     * The header's right button both starts editing and saves, so the same id is clicked for each.
     */
    private static final int HEADER_RIGHT = R.id.layout_activity_headline_right;

    @Test
    public void addThenChangeTheCard() throws Exception {
        MeActivity me = openMe();
        clickText(me, R.string.bank_card);
        BankCardActivity bank = next(me, BankCardActivity.class);
        // The add container is what the screen shows while no card is on file.
        waitUntil(() -> bank.findViewById(R.id.ll_activity_back_card_add_container).getVisibility() == View.VISIBLE);

        click(bank, R.id.ll_activity_back_card_add_container);
        type(bank, R.id.et_idcard, "310101198001010011");
        // A short, spaced card number is rejected with the bank_card_input toast, and nothing is
        // saved.
        type(bank, R.id.et_bankcard, "6222 0202");
        type(bank, R.id.et_bankname, "工商银行");
        click(bank, HEADER_RIGHT);
        waitForToast(bank, R.string.bank_card_input);

        type(bank, R.id.et_bankcard, "6222020200112233445");
        click(bank, HEADER_RIGHT);
        waitForToast(bank, R.string.bank_card_add_success);
        // Once the card is saved, the fields become read-only; the bank name field turning
        // disabled marks that.
        waitUntil(() -> !bank.findViewById(R.id.et_bankname).isEnabled());
        JSONObject card = doctor(1).getJSONObject("bankcard");
        assertEquals("6222020200112233445", card.getString("bankcard"));
        assertEquals("工商银行", card.getString("bank"));
        assertEquals("310101198001010011", card.getString("card"));
        // The holder's name is not typed here; the card takes it from the doctor's record.
        assertEquals("王明", card.getString("name"));

        // The first press unlocks the saved card for editing, and the second saves the change.
        click(bank, HEADER_RIGHT);
        type(bank, R.id.et_bankname, "建设银行");
        click(bank, HEADER_RIGHT);
        waitForToast(bank, R.string.setting_success);
        assertEquals("建设银行", doctor(1).getJSONObject("bankcard").getString("bank"));
        assertEquals("6222020200112233445", doctor(1).getJSONObject("bankcard").getString("bankcard"));
    }

    @Test
    public void cardOnFileIsShown() throws Exception {
        // The card goes into the record before the Me tab opens, so the screen loads it as the
        // card on file.
        doctor(1).put("bankcard", new JSONObject().put("bankcard", "6217000010001234567").put("bank", "招商银行")
                .put("card", "310101198001010011").put("name", "王明"));
        MeActivity me = openMe();
        clickText(me, R.string.bank_card);
        BankCardActivity bank = next(me, BankCardActivity.class);
        waitUntil(() -> "6217000010001234567".equals(text(bank, R.id.et_bankcard)));
        assertEquals("招商银行", text(bank, R.id.et_bankname));
        assertEquals("310101198001010011", text(bank, R.id.et_idcard));
        assertEquals("王明", text(bank, R.id.tv_bank_username));
        assertFalse(bank.findViewById(R.id.et_bankcard).isEnabled());
    }
}
