/*
 * Lists a user's relations. onCreate reads uin and type from the extras, sets the title and an
 * adapter over the users list, and then load shows the loading layout and runs LoadTask in the
 * background. LoadTask fetches only the first page. A non-empty result replaces the list contents
 * and hides the layout, while a null or empty result shows the error view. Tapping a row opens the
 * own home page for the signed-in user and the other home page for everyone else.
 */
package com.torneren.V3.user.list;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.user.api.UploadApi;
import com.torneren.V3.user.homepage.OtherHomePageActivity;
import com.torneren.V3.user.homepage.OwnHomePageActivity;
import com.torneren.V3.user.model.UserInfo;
import com.torneren.V3.util.ImageUtil;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.ItemListAdapter;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TornerenLoadingLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The fans (type 100) or the followed users (type 101) of a user; a row opens that user's home
 * page. Extras "UserRelationListActivity.user.uin" and "UserRelationListActivity.relation.type".
 */
public class UserRelationListActivity extends TornerenBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Also the default when the type extra is missing; any other value is titled as followed
     * users.
     */
    public static final int TYPE_FANS = 100;

    private String uin;
    private int type;
    private TornerenLoadingLayout loadingLayout;
    /**
     * Shared with the adapter, which binds from it; it is changed only on the main thread, in
     * onPostExecute.
     */
    private final List<UserInfo> users = new ArrayList<>();
    private ItemListAdapter<UserInfo> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_relation_list);
        uin = getIntent().getStringExtra("UserRelationListActivity.user.uin");
        type = getIntent().getIntExtra("UserRelationListActivity.relation.type", TYPE_FANS);

        TornerenHeadView headView = ViewUtils.findView(this, R.id.head_view);
        headView.setCenterStr(type == TYPE_FANS ? R.string.user_fans : R.string.user_attention);
        headView.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadingLayout = ViewUtils.findView(this, R.id.loading_layout);
        loadingLayout.setErrorViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry reruns the same first-page request.
                load();
            }
        });
        ListView listView = ViewUtils.findView(this, R.id.user_list);
        adapter = new ItemListAdapter<UserInfo>(users, R.layout.item_user_relation) {
            @Override
            protected void bind(View view, UserInfo user) {
                ((TextView) view.findViewById(R.id.user_nick)).setText(user.getNick());
                ImageLoader.getInstance().displayImage(user.getHead_url(), (ImageView) view.findViewById(R.id.user_head_icon), ImageUtil.getHeadOptions());
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        load();
    }

    private void load() {
        // The layout is made visible again because a successful load hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.showLoading();
        TaskExecutor.execute(new LoadTask());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserInfo user = users.get(position);
        // isCurrentUser is false when signed out, so then every row opens OtherHomePageActivity.
        Class<?> page = UserSession.isCurrentUser(this, user.getUin()) ? OwnHomePageActivity.class : OtherHomePageActivity.class;
        Intent intent = new Intent(this, page);
        // Both home pages read the user under the same key.
        intent.putExtra(OwnHomePageActivity.EXTRA_USER, user);
        startActivity(intent);
    }

    private class LoadTask extends AsyncTask<Void, Void, List<UserInfo>> {
        @Override
        protected List<UserInfo> doInBackground(Void... params) {
            return UploadApi.getRelationList(uin, type, 1);
        }

        @Override
        protected void onPostExecute(List<UserInfo> result) {
            // parseList gives null on failure and an empty list when the server has no users, so
            // the two cases get different texts.
            if (result == null || result.isEmpty()) {
                // Only a failure makes the error view tappable for a retry; an empty list isn't
                // retried.
                loadingLayout.setErrorViewClickable(result == null);
                loadingLayout.setErrorTipsResource(result == null ? R.string.social_loadTip_loadDateEmpty : R.string.user_relation_empty);
                loadingLayout.showError();
                return;
            }
            // Clearing and refilling keeps the same list object that the adapter holds.
            users.clear();
            users.addAll(result);
            adapter.notifyDataSetChanged();
            loadingLayout.setVisibility(View.GONE);
        }
    }
}
