/*
 * Shows the settings list and opens each setting page over it with a fragment transaction added to
 * the back stack. A back-stack listener hides the list while any page is open and shows it again
 * when the stack empties, whether the page left through goBack or the system back key. The three
 * switches write straight to DeviceSettings as they change.
 */
package com.torneren.V3.more.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CompoundButton;

import com.torneren.V3.DeviceSettings;
import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.widget.TornerenHeadView;

/**
 * The dashcam's settings: a list of the setting pages; a tap opens the page over the list
 * (BaseSettingFragment), and the page's back returns to the list. The list's switches are the
 * phone-side settings of the live screens (DeviceSettings).
 */
public class MoreSettingActivity extends TornerenBaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Shown only while the back stack is empty.
     */
    private View settingList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_setting);
        TornerenHeadView headView = (TornerenHeadView) findViewById(R.id.head_view);
        headView.setCenterStr(R.string.more_setting_title);
        headView.setLeftClickListener(this);
        settingList = findViewById(R.id.more_setting_list);
        findViewById(R.id.more_setting_storage).setOnClickListener(this);
        // Each switch's state is set before its listener is attached, so the initial setChecked
        // does not write the value back.
        bindSwitch(R.id.more_setting_auto_download, DeviceSettings.isAutoDownload(this));
        bindSwitch(R.id.more_setting_speed_display, DeviceSettings.isSpeedDisplayEnabled(this));
        bindSwitch(R.id.more_setting_video_rotated, DeviceSettings.isVideoRotated(this));
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A count of 0 means no page is open, so the list is visible; any open page hides
                // it.
                boolean listShown = getSupportFragmentManager().getBackStackEntryCount() == 0;
                settingList.setVisibility(listShown ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void bindSwitch(int id, boolean on) {
        CompoundButton button = (CompoundButton) findViewById(id);
        button.setChecked(on);
        button.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean on) {
        // One listener serves all three switches and tells them apart by view id.
        int id = button.getId();
        if (id == R.id.more_setting_auto_download) {
            DeviceSettings.setAutoDownload(this, on);
        } else if (id == R.id.more_setting_speed_display) {
            DeviceSettings.setSpeedDisplayEnabled(this, on);
        } else if (id == R.id.more_setting_video_rotated) {
            DeviceSettings.setVideoRotated(this, on);
        }
    }

    private void openPage(BaseSettingFragment page) {
        // The page replaces the container's content and is recorded under its class name.
        // commitAllowingStateLoss lets the commit run after state is saved, at the cost that the
        // transaction can be lost on restore.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.more_setting_container, page)
                .addToBackStack(page.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.more_setting_storage) {
            openPage(SettingStorageFragment.newInstance());
        } else if (id == R.id.head_left_button) {
            // The head's left button closes the whole screen, even while a page is open.
            finish();
        }
    }
}
