/*
 * Runs the OBD check end to end under Robolectric. The result screen starts the checking screen
 * for a result, and the checking screen talks to the TestDashcam until it finishes itself. Its
 * result intent is handed back to the result screen, and a second result screen later rebuilds the
 * same rows from storage. Every test makes a new TestDashcam in setUp and stops it in tearDown, so
 * handlers put on its stub never carry into another test.
 */
package com.torneren.V3.obd;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelin.un.tool.util.CCGlobal;
import com.torneren.V3.R;
import com.torneren.V3.TestDashcam;
import com.torneren.V3.TornerenApplication;
import com.torneren.V3.model.OBDCheckResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static com.torneren.V3.TestDashcam.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The OBD check against the dashcam stand-in, from the result screen as the user runs it. */
@RunWith(RobolectricTestRunner.class)
public class OBDCheckTest {
    /**
     * Recreated for each test; its stub field is where a test adds extra handlers before any
     * screen is built.
     */
    private TestDashcam dashcam;
    private TornerenApplication app;

    @Before
    public void setUp() throws Exception {
        app = TornerenApplication.getInstance();
        dashcam = new TestDashcam(app);
    }

    @After
    public void tearDown() {
        dashcam.stop();
    }

    /**
     * Blocks until the adapter reports exactly five rows, because the list fills asynchronously.
     * Every row read in the tests relies on this wait having passed first.
     */
    private static ListView openResultRows(Activity screen) throws Exception {
        final ListView rows = screen.findViewById(R.id.check_result_list);
        waitFor(() -> rows.getAdapter().getCount() == 5);
        return rows;
    }

    /**
     * populateItems runs on every call because Robolectric only creates the list's child views
     * when asked. Rows also change after a result arrives, so earlier children cannot be reused.
     */
    private static String rowText(ListView rows, int position) {
        shadowOf(rows).populateItems();
        return ((TextView) rows.getChildAt(position).findViewById(R.id.item_result)).getText().toString();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void checkRunsToItsEndAndItsRowsStayForTheNextVisit() throws Exception {
        // Before any check has run, row 0 holds the empty text and tapping it only raises a toast.
        Activity result = Robolectric.buildActivity(OBDCheckResultActivity.class).setup().get();
        ListView rows = openResultRows(result);
        assertEquals(app.getString(R.string.obd_check_item_empty), rowText(rows, 0));
        shadowOf(rows).performItemClick(0);
        assertEquals(app.getString(R.string.obd_uncheck_toast), ShadowToast.getTextOfLatestToast());

        // The start button starts OBDCheckingActivity for a result. Robolectric only records that
        // intent, so the test builds the checking screen from it.
        result.findViewById(R.id.check_start_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(result).getNextStartedActivityForResult();
        final Activity checking = Robolectric.buildActivity(OBDCheckingActivity.class, started.intent).setup().get();
        // The result code and result intent are only meaningful once the checking screen has
        // called finish.
        waitFor(checking::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(checking).getResultCode());
        Intent data = shadowOf(checking).getResultIntent();
        // Extras are read with default 0, so a missing errorLevel or riskCount fails the assertion
        // instead of passing by accident.
        assertEquals(2, data.getIntExtra("errorLevel", 0));
        // Out of range: engine oil 131 and oxygen sensor 0.95; the unsupported item is no risk.
        assertEquals(2, data.getIntExtra("riskCount", 0));
        // 13 reported: two zero oxygen sensors are dropped, one code is not in the model.
        ArrayList<OBDCheckResult> items = data.getParcelableArrayListExtra("checkResult");
        assertEquals(10, items.size());
        // The progress text reaching 100% shows the checking screen walked through every item
        // before finishing.
        assertEquals("100%", text(checking, R.id.check_progress));
        // Delivers the checking screen's intent to the result screen as onActivityResult would;
        // row 0 then names the out-of-range engine oil item.
        shadowOf(result).receiveResult(started.intent, Activity.RESULT_OK, data);
        assertEquals(app.getString(R.string.obd_check_result_risk), text(result, R.id.check_text_result));
        assertEquals(app.getString(R.string.obd_check_result_error_item, "Engine oil temperature"), rowText(rows, 0));

        // Opened again: the level, time and rows come from the store.
        Activity again = Robolectric.buildActivity(OBDCheckResultActivity.class).setup().get();
        // The fresh result screen has no intent from a check, so its level and rows can only come
        // from what the first run saved.
        rows = openResultRows(again);
        assertEquals(app.getString(R.string.obd_check_result_risk), text(again, R.id.check_text_result));
        assertEquals(app.getString(R.string.obd_check_result_error_item, "Engine oil temperature"), rowText(rows, 0));
        assertEquals(app.getString(R.string.obd_check_result_ok_item, "Idle engine speed"), rowText(rows, 3));

        // A subsystem lists its items.
        shadowOf(rows).performItemClick(0);
        // The row tap started the subsystem screen; that recorded intent is built here, and the
        // cooling subsystem must list two items.
        Activity cooling = Robolectric.buildActivity(OBDSubSysListActivity.class,
                shadowOf(again).getNextStartedActivity()).setup().get();
        ListView list = cooling.findViewById(R.id.obd_sub_list_view);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aCheckResumedMidwayCountsEachItemOnce() throws Exception {
        // A one-element array lets the lambda clear the flag. Only the first 41077 request gets
        // this reply: a single item on 41079 carrying the same engine oil value, 131. Later
        // requests return false. Riskcount 2 and ten items, the same as a full run, show that a
        // resume does not count this item twice.
        final boolean[] first = {true};
        dashcam.stub.extraHandlers.put(41077, (stub, c, type, p) -> {
            if (!first[0]) return false;
            first[0] = false;
            c.send(41079, "{\"type\":\"item\",\"data\":{\"code\":\"05C\",\"value\":\"131\"}}".getBytes("UTF-8"));
            return true;
        });
        ActivityController<OBDCheckingActivity> checking = Robolectric.buildActivity(OBDCheckingActivity.class).setup();
        ListView rows = checking.get().findViewById(R.id.car_check_list);
        // Waiting for exactly one row means the pause and resume below land after the first item
        // and before the rest.
        waitFor(() -> rows.getAdapter().getCount() == 1);
        checking.pause().resume();
        waitFor(checking.get()::isFinishing);
        Intent data = shadowOf(checking.get()).getResultIntent();
        assertEquals(2, data.getIntExtra("riskCount", 0));
        assertEquals(10, data.getParcelableArrayListExtra("checkResult").size());
    }

    @Test
    public void aDashcamWithoutObdDataGetsTheUnsupportedDialogInsteadOfACheck() {
        // Sets a flag on the global CCGlobal.device. With it, the start button shows
        // OBDUnsupportDialog and starts nothing, so no check intent is recorded.
        CCGlobal.device.setSupport_obd(1);
        Activity result = Robolectric.buildActivity(OBDCheckResultActivity.class).setup().get();
        result.findViewById(R.id.check_start_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof OBDUnsupportDialog);
        assertNull(shadowOf(result).getNextStartedActivityForResult());
    }
}
