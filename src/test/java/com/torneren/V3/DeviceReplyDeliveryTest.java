/*
 * Checks how a device reply broadcast reaches the screens. TornerenBaseActivity receives the
 * broadcast and calls its own onIOCtrlReturn, then passes the message to each attached
 * BaseFragment. For type 8196 it also calls onDeviceDisconnect. Screen and Page only record what
 * reaches them, and removing a page must stop delivery to it.
 */
package com.torneren.V3;

import android.content.Intent;
import android.os.Looper;

import com.meltelin.un.tool.domain.IOCtrlReturnMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceReplyDeliveryTest {

    public static class Screen extends TornerenBaseActivity {
        final List<String> seen = new ArrayList<>();

        @Override
        public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
            seen.add("activity " + msg.getIOCTRLType());
        }

        @Override
        protected void onDeviceDisconnect() {
            seen.add("disconnect");
        }
    }

    public static class Page extends BaseFragment {
        final List<Integer> seen = new ArrayList<>();

        @Override
        public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
            seen.add(msg.getIOCTRLType());
        }
    }

    private static void broadcast(Screen screen, int type) {
        // What AbsMainActivity sends for each device reply or notice.
        screen.sendBroadcast(new Intent("V3MainActivity.action.turnmsg")
                .putExtra("V3MainActivity.IOCtrlReturnMsg", new IOCtrlReturnMsg(1, type, new byte[0])));
        // The broadcast is delivered on the main looper, so idling runs the receivers before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void repliesReachScreensAndPagesAndOfflineNoticesEndTheLink() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Page page = new Page();
        // commitNow attaches the page at once, before the first broadcast is sent.
        screen.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();

        broadcast(screen, 41003);
        broadcast(screen, 8196);
        // Only 8196 adds "disconnect", and it comes after the activity's own handler; 41003 is
        // delivered as a plain reply.
        assertEquals("[activity 41003, activity 8196, disconnect]", screen.seen.toString());
        assertEquals("[41003, 8196]", page.seen.toString());

        screen.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        // After removal, the page must record nothing more.
        broadcast(screen, 41069);
        assertEquals("[41003, 8196]", page.seen.toString());
    }
}
