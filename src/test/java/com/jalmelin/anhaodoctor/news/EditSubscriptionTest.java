/*
 * Drives the subscription editor opened from the subscriptions screen and checks each change both
 * in the backend store and in the category dropdown. The first test subscribes and unsubscribes
 * system categories and adds and deletes own ones. It then hands the editor's result back to the
 * subscriptions screen and filters by the new category. The second test checks that rejected names
 * leave the store unchanged. Helpers read the suggestion grid's toggles, a category's subscribers
 * under the store's lock, and the dropdown rows joined into one string.
 */
package com.jalmelin.anhaodoctor.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.EditSubscriptionActivity;
import com.jalmelin.anhaodoctor.activity.SubscriptionActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Subscribing to and dropping system categories, adding and deleting own ones; the filter shows the change. */
public class EditSubscriptionTest extends NewsTestCase {

    @Test
    public void editedCategoriesShowInTheFilter() throws Exception {
        SubscriptionActivity subscriptions = openSubscriptions();
        openFilter(subscriptions);
        // The popup opened here is dismissed before going to the editor, so the later openFilter
        // call shows the dropdown as it stands after the edits.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        clickText(subscriptions, R.string.modify);
        EditSubscriptionActivity edit = next(subscriptions, EditSubscriptionActivity.class);
        waitUntil(() -> edit.findViewById(R.id.layout_edit_subscription_data).getVisibility() == View.VISIBLE);
        GridView suggestions = edit.findViewById(R.id.gridview_suggestion);
        GridView custom = edit.findViewById(R.id.gridview_custom);
        // The grids fill after loading, with three system categories and one own category; the
        // first two toggles start checked.
        waitUntil(() -> suggestions.getChildCount() == 3 && custom.getChildCount() == 1);
        assertTrue(toggle(suggestions, 0).isChecked() && "行业资讯".contentEquals(toggle(suggestions, 0).getText()));
        assertTrue(toggle(suggestions, 1).isChecked());
        assertFalse(toggle(suggestions, 2).isChecked());
        assertEquals("高血压", texts(custom.getChildAt(0)).trim());

        // Each toggle reports through a toast; after it, uid 1 appears in category 3's
        // subscribers, and unchecking the first toggle takes it out of category 1's.
        toggle(suggestions, 2).performClick();
        waitForToast(edit, R.string.subscription_success);
        assertTrue(subscribers(3).toString().contains("1"));
        toggle(suggestions, 0).performClick();
        waitForToast(edit, R.string.subscription_cancle);
        assertFalse(subscribers(1).toString().contains("1"));

        type(edit, R.id.layout_subscription_input, "房颤");
        click(edit, R.id.btn_add_custom);
        waitUntil(() -> custom.getChildCount() == 2);
        assertEquals("房颤", texts(custom.getChildAt(1)).trim());
        // Adding clears the input and stores the new category with uid 1 as its owner.
        assertEquals("", text(edit, R.id.layout_subscription_input));
        assertEquals(1, backend.store.find("categories", "catname", "房颤").getInt("uid"));

        custom.getChildAt(0).findViewById(R.id.layout_subscription_custom_iv_delete).performClick();
        // Deleting the first own category removes cid 4 from the store, then the grid shrinks back
        // to the one new name.
        waitUntil(() -> backend.store.find("categories", "cid", 4) == null);
        waitUntil(() -> custom.getChildCount() == 1);
        assertEquals("房颤", texts(custom.getChildAt(0)).trim());

        click(edit, R.id.btn_done);
        assertTrue(edit.isFinishing());
        // receiveResult hands the finished editor's result code and intent to the subscriptions
        // activity before the dropdown is opened again.
        shadowOf(subscriptions).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        ListView dropdown = openFilter(subscriptions);
        // Expected order: the subscribed system categories, then own ones, then read_all, run
        // together in the form entries builds.
        assertEquals("指南解读\n医学前沿\n房颤\n" + subscriptions.getString(R.string.read_all) + "\n", entries(dropdown));
        pick(dropdown, "房颤");
        ListView list = list(subscriptions);
        waitUntil(() -> rows(list).size() == 1);
        assertTrue(rows(list).get(0).contains("人工智能辅助心电图诊断研究进展") && rows(list).get(0).contains("房颤"));
    }

    @Test
    public void ownCategoryNameOfOneToThreeCharacters() throws Exception {
        SubscriptionActivity subscriptions = openSubscriptions();
        clickText(subscriptions, R.string.modify);
        EditSubscriptionActivity edit = next(subscriptions, EditSubscriptionActivity.class);
        waitUntil(() -> edit.findViewById(R.id.layout_edit_subscription_data).getVisibility() == View.VISIBLE);
        // Both a four-character name and an empty one get the limit toast; nothing is stored, and
        // the categories table keeps its 4 rows.
        type(edit, R.id.layout_subscription_input, "心律失常");
        click(edit, R.id.btn_add_custom);
        waitForToast(edit, R.string.custom_subscription_text_limit);
        type(edit, R.id.layout_subscription_input, "");
        click(edit, R.id.btn_add_custom);
        waitForToast(edit, R.string.custom_subscription_text_limit);
        assertNull(backend.store.find("categories", "catname", "心律失常"));
        assertEquals(4, backend.store.list("categories").length());
    }

    private static ToggleButton toggle(GridView grid, int index) {
        return grid.getChildAt(index).findViewById(R.id.layout_subscription_suggestion_tb);
    }

    private static JSONArray subscribers(int cid) throws Exception {
        // The lookup holds the store's lock, the same lock other store reads in these tests take.
        synchronized (backend.store) {
            JSONObject category = backend.store.find("categories", "cid", cid);
            return category.getJSONArray("subscribers");
        }
    }

    /**
     * Appends each dropdown row's texts in adapter order, each built from a fresh adapter view,
     * adding no separator of its own.
     */
    private static String entries(ListView dropdown) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < dropdown.getAdapter().getCount(); i++) {
            all.append(texts(dropdown.getAdapter().getView(i, null, dropdown)));
        }
        return all.toString();
    }

    private static String text(EditSubscriptionActivity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
