/*
 * Opens the storage page of MoreSettingActivity with a connected TestDashcam and checks the used
 * and total text, formatting the card and the card's removal, ending with the page's back button.
 * Expected texts are built from the same string resource and FileNameUtil.formatStorageSize, so
 * the assertions compare values, not formatting. Each step triggers a change, waits with
 * TestDashcam.waitFor on CCGlobal.device fields, and then reads the TextView the page keeps
 * updating.
 */
package com.torneren.V3.more.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.torneren.V3.R;
import com.torneren.V3.TestDashcam;
import com.torneren.V3.util.FileNameUtil;
import com.torneren.stub.DashcamStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

/** The device settings' storage page against the dashcam stand-in: the card, formatting it, losing it. */
@RunWith(RobolectricTestRunner.class)
public class SettingStorageTest {
    private TestDashcam dashcam;
    private DashcamStub stub;

    @Before
    public void setUp() throws Exception {
        // Connected, with its config and card, as the recorder tab leaves it.
        dashcam = new TestDashcam(RuntimeEnvironment.getApplication());
        stub = dashcam.stub;
        CCGlobal.getAllConfig();
        CCGlobal.respGetAllConfig_cdr(dashcam.reply(41013));
        // 41002 is sent with 1, and the reply to 41003 is parsed as AW_cdr_tf_capacity and saved,
        // which fills CCGlobal.device's total and remain.
        CCGlobal.sendIOCtrlMsgToDevs(41002, 1);
        CCGlobal.saveTFCardStates(new UNIOCtrlDefs.AW_cdr_tf_capacity(dashcam.reply(41003).getData()));
    }

    @After
    public void tearDown() {
        dashcam.stop();
    }

    @Test
    public void showsTheCardFormatsItAndFollowsItsRemoval() throws Exception {
        final MoreSettingActivity screen = Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
        screen.findViewById(R.id.more_setting_storage).performClick();
        // Idling runs the fragment transaction started by the click, so the storage views exist
        // before findViewById.
        shadowOf(Looper.getMainLooper()).idle();
        final TextView sdText = (TextView) screen.findViewById(R.id.sd_storage_text);
        long total = CCGlobal.device.getTotal();
        // Requiring total above remain makes the used part non-zero, so the format's effect on the
        // text can be seen: used is total - remain.
        assertTrue(total > CCGlobal.device.getRemain());
        String used = FileNameUtil.formatStorageSize(total - CCGlobal.device.getRemain());
        assertEquals(screen.getString(R.string.setting_storage_sd_total, used, FileNameUtil.formatStorageSize(total)),
                sdText.getText().toString());

        // Format (40991): confirmed, the device empties the card and the page shows it free.
        screen.findViewById(R.id.setting_storage_format_item).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_confirm).performClick();
        // The card counts as empty once remain equals total; the text then shows 0 used,
        // getWonSize is 0 and the stub's card holds no files.
        TestDashcam.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CCGlobal.device.getRemain() == CCGlobal.device.getTotal();
            }
        });
        assertEquals(screen.getString(R.string.setting_storage_sd_total, FileNameUtil.formatStorageSize(0),
                FileNameUtil.formatStorageSize(total)), sdText.getText().toString());
        assertEquals(0L, CCGlobal.device.getWonSize());
        assertEquals(0, countFiles(stub.getCardDir()));

        // The card taken out (41069): the page shows no card.
        stub.setTfState(0);
        // Only the device's total falling to 0 is awaited; the text then shows 0 for both used and
        // total.
        TestDashcam.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CCGlobal.device.getTotal() == 0;
            }
        });
        assertEquals(screen.getString(R.string.setting_storage_sd_total, FileNameUtil.formatStorageSize(0),
                FileNameUtil.formatStorageSize(0)), sdText.getText().toString());

        // Its back returns to the settings list.
        screen.getSupportFragmentManager().findFragmentById(R.id.more_setting_container).getView()
                .findViewById(R.id.head_left_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentById(R.id.more_setting_container));
    }

    /**
     * Counts regular files recursively, not the directories themselves; a directory that listFiles
     * cannot read or that does not exist counts as 0.
     */
    private static int countFiles(File dir) {
        int n = 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        for (File f : files) {
            n += f.isDirectory() ? countFiles(f) : 1;
        }
        return n;
    }
}
