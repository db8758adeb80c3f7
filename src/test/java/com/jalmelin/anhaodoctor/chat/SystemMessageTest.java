/*
 * Checks the system messages the backend serves. The test waits until the app has stored the first
 * poll locally, then shows the message tab again so the entry shows the latest notice and a badge
 * of two. It opens the system message list and checks one row's date and another row's text.
 * Tapping a message opens the web screen; the page address it loads must answer with the notice's
 * title, and the screen's header must carry the system message title.
 */
package com.jalmelin.anhaodoctor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.MessageActivity;
import com.jalmelin.anhaodoctor.activity.SystemMessageActivity;
import com.jalmelin.anhaodoctor.activity.WebActivity;
import com.jalmelin.anhaodoctor.service.JsonOperator;

import org.junit.Test;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The system messages polled from the replacement, one opening its page. */
public class SystemMessageTest extends ChatTestCase {

    @Test
    public void systemMessagesOpenTheirPage() throws Exception {
        MessageActivity messages = logInToMessages();
        ListView entries = messages.findViewById(R.id.activity_message_listview);
        // the first poll may answer before the tab listens: once it has stored them, the tab is shown again
        waitUntil(() -> !JsonOperator.getInstance(messages).getSystemMessage(1).isEmpty());
        reshowMessages();
        waitUntil(() -> shows(entries, "自6月10日起，夜间咨询服务时间调整为20:00至23:00。"));
        // two new system messages: the entry's badge
        assertTrue(rowTexts(entries).get(row(entries, messages.getString(R.string.anhao_message))).startsWith("2|"));

        tapPosition(entries, row(entries, messages.getString(R.string.anhao_message)));
        SystemMessageActivity system = next(messages, SystemMessageActivity.class);
        ListView list = system.findViewById(R.id.activity_system_message_listview);
        waitUntil(() -> shows(list, "平台公告：咨询服务时间调整"));
        // Each system message row carries its date next to its title.
        assertTrue(rowTexts(list).get(row(list, "平台公告：咨询服务时间调整")).contains("2024-06-05"));
        assertTrue(shows(list, "欢迎加入本平台，认证通过后即可回答患者的咨询。"));

        tapPosition(list, row(list, "平台公告：咨询服务时间调整"));
        WebActivity web = next(system, WebActivity.class);
        String url = shadowOf((WebView) web.findViewById(R.id.activity_web_webview)).getLastLoadedUrl();
        // The web screen loads the page for the tapped message from the local backend.
        assertEquals("http://127.0.0.1:8090/h/sysmsg/2/", url);
        // Fetching the loaded address directly checks that the page served holds the notice's
        // title.
        assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("咨询服务时间调整"));
        assertTrue(texts(web.getWindow().getDecorView()).contains(web.getString(R.string.anhao_message)));
    }
}
