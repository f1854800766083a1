/*
 * Drives the chat room screens against the local API server: the public room list, a room's packet
 * list, the popup that opens a packet, the refresh button, the takers list and the room's
 * countdown. Each room is built through room, which keeps its controller so that closeRooms can
 * tear it down after the test. The screens load on other threads and post back to the main looper,
 * so most checks wait through Steps.until. The opening test tries both orders of the answer and
 * the popup's flip: answer first, then answer after the flip.
 */
package com.briritra.skydream.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.briritra.skydream.R;
import com.briritra.skydream.Steps;
import com.briritra.skydream.WithServer;
import com.briritra.skydream.network.ConnNet;
import com.briritra.skydream.webviews.WebViews;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The public rooms, a red-packet room, opening a packet and its details. */
public class RedPacketTest extends WithServer {
    /**
     * Base URL of the room API; the opening test polls its red_detail.php directly to know when
     * the server has recorded a take.
     */
    static final String API = "http://api.redpacket.example:8080/appapi/";

    private final List<ActivityController<RedPacket>> rooms = new ArrayList<>();

    /**
     * Starts a room by id with a fixed title and records its controller for closeRooms.
     */
    private RedPacket room(String id) {
        ActivityController<RedPacket> room = Robolectric.buildActivity(RedPacket.class,
                new Intent().putExtra("title", "房间").putExtra("id", id)).setup();
        rooms.add(room);
        return room.get();
    }

    /** Closes the rooms, as leaving them does, so that no countdown outlives its test. */
    @After
    public void closeRooms() {
        for (ActivityController<RedPacket> room : rooms) {
            // Pause, stop, destroy in that order, as leaving a screen would; a room left running
            // could keep its countdown going into the next test.
            room.pause().stop().destroy();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void publicRoomsOpenTheirRoom() {
        ListView rooms = Robolectric.buildActivity(ListChat.class).setup().get().findViewById(R.id.list);
        // Waits for an adapter before counting the rows.
        Steps.until(() -> rooms.getAdapter() != null);
        assertEquals(2, rooms.getAdapter().getCount());
        // Position 1 is the second room; the started intent carries its title and id as extras.
        rooms.performItemClick(null, 1, 1);
        Intent room = Steps.next(0);
        assertEquals(RedPacket.class.getName(), room.getComponent().getClassName());
        assertEquals("幸运房间", room.getStringExtra("title"));
        assertEquals("2", room.getStringExtra("id"));
    }

    @Test
    public void openingAPacketShowsItsAmountThenItsTakerAndDetails() throws Exception {
        app.setCookie(Steps.account("13300000009", "secret").getString("cookiekey"));
        RedPacket room = room("1");
        ListView list = room.findViewById(R.id.lv_redpacket);
        // Two child rows means the packets have loaded and been laid out.
        Steps.until(() -> list.getChildCount() == 2);
        assertEquals("新人红包\n快来领取", text(list.getChildAt(0), R.id.info_redpacket));
        // A packet nobody has taken shows no taker link yet.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tv_lookford).getVisibility());

        list.getChildAt(0).findViewById(R.id.info_redpacket).performClick();
        // The click opens a popup, which is read back as the application's latest popup window.
        View pop = shadowOf(app).getLatestPopupWindow().getContentView();
        View open = pop.findViewById(R.id.ib_redpop);
        Steps.until(() -> open.getVisibility() == View.VISIBLE);
        open.performClick();
        // the answer comes back before the 600 ms flip has run: the looper waits for it here
        for (int i = 0; i < 250 && !ConnNet.requestByGet(API + "red_detail.php?rid=100", "").contains("0009"); i++) {
            Thread.sleep(20);
        }
        // Gives the app's own thread a further 200 ms before the looper is drained.
        Thread.sleep(200);
        // The amount reads as digits, a point and two decimals followed by 元, e.g. 1.23元.
        Steps.until(() -> text(pop, R.id.tv_rednumber).matches("\\d+\\.\\d\\d元"));
        assertEquals(View.GONE, open.getVisibility());
        String amount = text(pop, R.id.tv_rednumber);
        // The ad image in the popup opens a page; only its url extra is checked.
        pop.findViewById(R.id.iv_redAd).performClick();
        assertEquals("http://app.redpacket.example/upload/ad.html", Steps.next(0).getStringExtra("url"));

        list.getChildAt(1).findViewById(R.id.info_redpacket).performClick();
        View slow = shadowOf(app).getLatestPopupWindow().getContentView();
        Steps.until(() -> slow.findViewById(R.id.ib_redpop).getVisibility() == View.VISIBLE);
        // The click and a one-second run of the looper, longer than the 600 ms flip, both happen
        // inside the lock; the amount is awaited only after it is released.
        synchronized (server) { // the answer comes after the flip
            slow.findViewById(R.id.ib_redpop).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Steps.until(() -> text(slow, R.id.tv_rednumber).matches("\\d+\\.\\d\\d元"));

        // Opening the first packet again shows the already-taken text instead of the open button.
        list.getChildAt(0).findViewById(R.id.info_redpacket).performClick();
        View again = shadowOf(app).getLatestPopupWindow().getContentView();
        Steps.until(() -> text(again, R.id.tv_rednumber).equals("你已经领过这个红包了"));
        assertEquals(View.GONE, again.findViewById(R.id.ib_redpop).getVisibility());

        Steps.click(room, R.id.red_refresh);
        Steps.idle();
        // Right after the click, the refresh button shows its waiting text.
        assertEquals("请稍等", text(room.getWindow().getDecorView(), R.id.red_refresh));
        Steps.until(() -> list.getChildCount() == 2 && list.getChildAt(0).findViewById(R.id.tv_lookford).isShown());
        // The row joins its fields with backspace characters; amount is the value read from the
        // popup, so the two views must agree.
        assertEquals("手最快\b133****0009\b领取了红包\b" + amount, text(list.getChildAt(0), R.id.tv1_reditem));
        // After three more seconds of looper time the refresh button is clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(room.findViewById(R.id.red_refresh).isClickable());

        list.getChildAt(0).findViewById(R.id.tv_lookford).performClick();
        // The started intent is opened as RedDetail, whose list holds one taker: the masked phone
        // in text1 and the amount in text2.
        ListView takers = Steps.<RedDetail>open(Steps.next(0)).findViewById(R.id.list);
        Steps.until(() -> takers.getChildCount() == 1);
        assertEquals("133****0009", text(takers.getChildAt(0), android.R.id.text1));
        assertEquals(amount, text(takers.getChildAt(0), android.R.id.text2));
    }

    @Test
    public void theCountdownReloadsTheRoomWithTheNextWave() {
        RedPacket room = room("1");
        ListView list = room.findViewById(R.id.lv_redpacket);
        // The countdown must reach zero hours and zero minutes, the last minute before the next
        // wave.
        Steps.until(() -> room.findViewById(R.id.texttime).isShown()
                && text(room.getWindow().getDecorView(), R.id.texttime).startsWith("下一波红包来袭倒计时:0时0分"));
        // The old wave still shows its two rows until the reload.
        assertEquals(2, list.getChildCount());
        // The reload brings three packets and hides the countdown.
        Steps.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertFalse(room.findViewById(R.id.texttime).isShown());
    }
}
