/*
 * Checks the subscribed news list as doctor 1 against the backend store: which articles show and
 * in what order, paging by pull-up, the category filter, the read mark and how errors reach the
 * screen. Tests open the list through openSubscriptions, read rows as text, and tap rows and
 * dropdown entries. Some set Robolectric's network state to none to force an offline failure, then
 * restore it. fetch reads a page over HTTP and is also used by SettingsTest.
 */
package com.jalmelin.anhaodoctor.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.SubscriptionActivity;
import com.jalmelin.anhaodoctor.activity.WebActivity;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The subscribed news, newest first and paged, the category filter, read marks, an article's page. */
public class SubscriptionTest extends NewsTestCase {

    @Test
    public void listsFiltersAndReadsArticles() throws Exception {
        SubscriptionActivity subscriptions = openSubscriptions();
        ListView list = list(subscriptions);
        List<String> rows = rows(list);
        // the system categories doctor 1 subscribes to (行业资讯, 指南解读), newest first
        assertEquals(4, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("冠心病患者运动康复专家共识") && rows.get(0).contains("指南解读")
                && rows.get(0).contains("2024-06-06"));
        assertTrue(rows.get(1).contains("夏季门诊就诊高峰提示"));
        assertTrue(rows.get(3).contains("互联网医院服务规范征求意见稿发布"));
        // Unread rows show the read flag; opening the article hides it on row 0.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.subscription_iv_readflag).getVisibility());

        tapRow(list, 0);
        WebActivity article = next(subscriptions, WebActivity.class);
        assertEquals(subscriptions.getString(R.string.mainbody), article.getIntent().getStringExtra("title"));
        String url = article.getIntent().getStringExtra("url");
        // The article page is served by the local server, and fetching it returns the body text.
        assertEquals("http://127.0.0.1:8090/h/news/5/", url);
        assertTrue(fetch(url).contains("共识建议稳定期患者在评估后进行中等强度的有氧运动。"));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.subscription_iv_readflag).getVisibility());

        // the read mark is kept: the list opened again shows the article read and the others unread
        SubscriptionActivity again = open(SubscriptionActivity.class, null);
        waitUntil(() -> rows(list(again)).size() == 4);
        assertEquals(View.GONE, row(list(again), 0).findViewById(R.id.subscription_iv_readflag).getVisibility());
        assertEquals(View.VISIBLE, row(list(again), 1).findViewById(R.id.subscription_iv_readflag).getVisibility());

        // the dropdown: the subscribed system categories, my own, then "all"
        ListView dropdown = openFilter(subscriptions);
        assertEquals(Arrays.asList("行业资讯", "指南解读", "高血压", subscriptions.getString(R.string.read_all)),
                dropdownEntries(dropdown));
        // Each pick reloads the list with only that category's articles, and read_all brings back
        // all 4.
        pick(dropdown, "高血压");
        waitUntil(() -> rows(list).size() == 2);
        assertTrue(rows(list).get(0).contains("新型降压药物三期临床试验结果公布") && rows(list).get(0).contains("高血压"));
        assertTrue(rows(list).get(1).contains("新版高血压防治指南要点解读"));

        pick(openFilter(subscriptions), "行业资讯");
        waitUntil(() -> rows(list).size() == 2 && rows(list).get(0).contains("夏季门诊就诊高峰提示"));
        assertTrue(rows(list).get(1).contains("互联网医院服务规范征求意见稿发布"));

        pick(openFilter(subscriptions), subscriptions.getString(R.string.read_all));
        waitUntil(() -> rows(list).size() == 4);
    }

    @Test
    public void pagesThroughTheList() throws Exception {
        // Adds 21 articles in category 1, each one hour older than the last (i * 3600 seconds).
        // With the 4 seeded rows first, the first page of 20 ends at 往期资讯16.
        for (int i = 1; i <= 21; i++) {
            backend.store.list("news").put(new JSONObject().put("nid", 100 + i).put("cid", 1).put("title", "往期资讯" + i)
                    .put("content", "往期内容").put("pic", "").put("dateline", 1717000000L - i * 3600));
        }
        SubscriptionActivity subscriptions = openSubscriptions();
        ListView list = list(subscriptions);
        assertEquals(20, rows(list).size());
        assertTrue(rows(list).get(19).contains("往期资讯16"));

        // a pull offline fails; back online, the next pull asks for the same page
        ConnectivityManager network = (ConnectivityManager) subscriptions.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the pull fails with the offline toast; after the saved info is
        // restored, the next pull fetches the page that failed, 往期资讯17 to 21, for 25 rows.
        shadowOf(network).setActiveNetworkInfo(null);
        pullUp(list);
        waitForToast(subscriptions, R.string.offline_warn);
        shadowOf(network).setActiveNetworkInfo(online);
        pullUp(list);
        waitUntil(() -> rows(list).size() == 25);
        assertTrue(rows(list).get(20).contains("往期资讯17"));
        assertTrue(rows(list).get(24).contains("往期资讯21"));

        // a category's list pages anew: 20 of its 23, then the rest
        pick(openFilter(subscriptions), "行业资讯");
        waitUntil(() -> rows(list).size() == 20 && rows(list).get(19).contains("往期资讯18"));
        pullUp(list);
        waitUntil(() -> rows(list).size() == 23);
    }

    @Test
    public void ownCategoryDeletedElsewhereShowsTheServersMessage() throws Exception {
        SubscriptionActivity subscriptions = openSubscriptions();
        // offline, the categories can't load; back online, the next tap loads them
        ConnectivityManager network = (ConnectivityManager) subscriptions.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // While offline, the tap on the title gives only the offline toast; openFilter taps again
        // once the network is back.
        shadowOf(network).setActiveNetworkInfo(null);
        tap(subscriptions.findViewById(R.id.common_activity_header), CommonActivityHeader.Component.TITLE);
        waitForToast(subscriptions, R.string.offline_warn);
        shadowOf(network).setActiveNetworkInfo(online);
        ListView dropdown = openFilter(subscriptions);
        // Category 4 is removed from the store after the dropdown has listed it, so picking it
        // asks the server for a category that no longer exists. The error view then shows the
        // server's message and the list stays empty.
        backend.store.remove("categories", backend.store.find("categories", "cid", 4));
        pick(dropdown, "高血压");
        View errorView = subscriptions.findViewById(R.id.activity_subscription_errorview);
        waitUntil(() -> texts(errorView).contains("该订阅不存在"));
        assertTrue(rows(list(subscriptions)).isEmpty());
    }

    /**
     * Builds one trimmed string per dropdown row, each from a fresh adapter view.
     */
    private static List<String> dropdownEntries(ListView dropdown) {
        String[] entries = new String[dropdown.getAdapter().getCount()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = texts(dropdown.getAdapter().getView(i, null, dropdown)).trim();
        }
        return Arrays.asList(entries);
    }

    /**
     * Reads the whole response as UTF-8; try-with-resources closes the stream.
     */
    public static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
