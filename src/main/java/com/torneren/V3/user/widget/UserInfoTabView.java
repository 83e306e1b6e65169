/*
 * Shows a home page's share and collect tabs as a horizontal RadioGroup, with the share tab
 * checked from the start. The page calls setCounts whenever the counts or the page owner are
 * known. It listens for tab changes through setOnCheckChangedListener and can switch tabs with
 * setCheck.
 */
package com.torneren.V3.user.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torneren.V3.R;

/**
 * The tabs of a home page with their counts: shares, and on the own page also collects.
 */
public class UserInfoTabView extends RadioGroup {

    private final RadioButton shareTab;
    private final RadioButton collectTab;

    public UserInfoTabView(Context context) {
        this(context, null);
    }

    public UserInfoTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Full width also as a list header (a layout file's params replace these).
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        inflate(context, R.layout.view_user_info_tab, this);
        shareTab = (RadioButton) findViewById(R.id.tab_for_share);
        collectTab = (RadioButton) findViewById(R.id.tab_for_collect);
        // This runs before any listener is set, so the first check sends no callback.
        check(R.id.tab_for_share);
    }

    /** own: the collects tab shows only on the user's own page. */
    public void setCounts(int shareCount, int collectCount, boolean own) {
        // Each tab text is a format string filled with its count; 3 shares puts 3 into the share
        // text.
        shareTab.setText(getContext().getString(R.string.user_tab_share, shareCount));
        collectTab.setText(getContext().getString(R.string.user_tab_collect, collectCount));
        // GONE rather than INVISIBLE, so the hidden tab takes no room in the row.
        collectTab.setVisibility(own ? View.VISIBLE : View.GONE);
    }

    public void setOnCheckChangedListener(OnCheckedChangeListener listener) {
        setOnCheckedChangeListener(listener);
    }

    /**
     * Checking a tab here calls the check-change listener just as a tap would, unless that tab is
     * already checked.
     */
    public void setCheck(int id) {
        check(id);
    }
}
