/*
 * Shows share targets in a full-width grid at the bottom of the screen. TargetAdapter reads the
 * targets list directly, so each change must go through setTargets, which notifies it. A tap
 * shares only after setShareEntity has stored the host and entity; otherwise it just closes the
 * dialog. fixedTargets keeps a list given to create from being replaced.
 */
package com.torneren.V3.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.model.ShareEntity;
import com.torneren.V3.share.dialog.ShareTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * The share dialog: a grid of targets; a tap closes it and hands the entity to
 * ShareDispatcher.share with the target's code. Made with a target list (create, as ShareUtils
 * does) or empty, in which case setShareEntity takes the list ShareUtils gives for the entity's
 * type and this app.
 */
public class ShareDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * The list the grid shows; setTargets replaces it in full.
     */
    private final List<ShareTarget> targets = new ArrayList<>();
    /**
     * True only for dialogs made by create, whose list setShareEntity then leaves as it is.
     */
    private boolean fixedTargets;
    private Activity host;
    private ShareEntity entity;
    private final TargetAdapter adapter = new TargetAdapter();

    public ShareDialog(Context context) {
        super(context);
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share);
        GridView grid = (GridView) findViewById(R.id.share_target_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            // Full width with wrap-content height gives a panel across the bottom of the screen.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public static ShareDialog create(Context context, List<ShareTarget> targets) {
        ShareDialog dialog = new ShareDialog(context);
        // Set before the list, so a later setShareEntity keeps this list.
        dialog.fixedTargets = true;
        dialog.setTargets(targets);
        return dialog;
    }

    public void setShareEntity(Activity activity, ShareEntity entity) {
        this.host = activity;
        this.entity = entity;
        if (!fixedTargets) {
            // The list depends on the entity's share type, so it is built here rather than in the
            // constructor.
            setTargets(ShareUtils.createShareChooser(activity, entity.getShareType()).targets);
        }
    }

    private void setTargets(List<ShareTarget> list) {
        targets.clear();
        // The entries are copied into the dialog's own list, so later changes to the caller's list
        // don't reach the adapter.
        targets.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dismiss();
        if (host != null && entity != null) {
            // The grid position is an index into targets, because the adapter serves that same
            // list in order.
            ShareDispatcher.share(host, targets.get(position).getTarget(), entity);
        }
    }

    private class TargetAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return targets.size();
        }

        @Override
        public ShareTarget getItem(int position) {
            return targets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its icon and label are reset.
            View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_share_target, parent, false);
            ShareTarget target = getItem(position);
            ((ImageView) view.findViewById(R.id.share_target_icon)).setImageResource(target.getIconRes());
            ((TextView) view.findViewById(R.id.share_target_label)).setText(target.getLabelRes());
            return view;
        }
    }
}
