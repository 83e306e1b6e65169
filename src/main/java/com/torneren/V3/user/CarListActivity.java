/*
 * Runs LoadTask on TaskExecutor to fetch the car series and lists their names. A tap runs
 * ChooseTask with that Car, which sends its series_id to /user/editUser. On code 0 it saves the
 * returned user data to UserSession, sets RESULT_OK and finishes; otherwise it shows a toast. The
 * cars field links list positions to Car objects. TornerenLoadingLayout covers the list while
 * loading and offers a retry on failure.
 */
package com.torneren.V3.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.social.widget.LoadingDialog;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.user.api.UploadApi;
import com.torneren.V3.user.model.Car;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.ToastUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TornerenLoadingLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chooses the signed-in user's car from the server's car series (from the profile, and from the
 * acceleration result when an upload needs a car). The choice is saved on the server and in the
 * session, and the screen closes with RESULT_OK.
 */
public class CarListActivity extends TornerenBaseActivity implements AdapterView.OnItemClickListener {

    private TornerenLoadingLayout loadingLayout;
    private ListView listView;
    /**
     * Filled in the same order as the adapter's names, so a list position indexes straight into
     * it.
     */
    private final List<Car> cars = new ArrayList<>();
    /**
     * A new dialog on each tap, kept so ChooseTask can dismiss it.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_list);
        TornerenHeadView headView = ViewUtils.findView(this, R.id.head_view);
        headView.setCenterStr(R.string.user_car_title);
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
                // A tap on the error view loads again.
                load();
            }
        });
        listView = ViewUtils.findView(this, R.id.car_list);
        listView.setOnItemClickListener(this);
        load();
    }

    private void load() {
        // Shown again on every load, including a retry, because a successful load hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.showLoading();
        TaskExecutor.execute(new LoadTask());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        // The chosen Car is passed as ChooseTask's params[0].
        TaskExecutor.execute(new ChooseTask(), cars.get(position));
    }

    private class LoadTask extends AsyncTask<Void, Void, List<Car>> {
        @Override
        protected List<Car> doInBackground(Void... params) {
            return UploadApi.getCarList();
        }

        @Override
        protected void onPostExecute(List<Car> result) {
            // An empty list counts as a failure, like null.
            if (result == null || result.isEmpty()) {
                // Lets the error view take taps so the retry above can run.
                loadingLayout.setErrorViewClickable(true);
                loadingLayout.showError();
                return;
            }
            // Cleared first so a retry does not list cars twice.
            cars.clear();
            cars.addAll(result);
            List<String> names = new ArrayList<>();
            for (Car car : cars) {
                names.add(car.getSeries_name());
            }
            // Each row is item_car with the series name in its car_name view.
            listView.setAdapter(new ArrayAdapter<>(CarListActivity.this, R.layout.item_car, R.id.car_name, names));
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private class ChooseTask extends AsyncTask<Car, Void, HttpResult> {
        @Override
        protected HttpResult doInBackground(Car... params) {
            // Sends one field, series_id, taken from the chosen car.
            return UploadApi.editUser("/user/editUser", Collections.singletonMap("series_id", params[0].getSeries_id()));
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            // If the screen is already closing, the result is ignored.
            if (isFinishing()) {
                return;
            }
            loadingDialog.dismiss();
            if (result != null && result.getCode() == 0) {
                // The new user data goes into the session before finishing, so the screen that
                // opened this one can read the car from it.
                UserSession.saveUserInfo(CarListActivity.this, result.getData());
                setResult(RESULT_OK);
                finish();
            } else {
                // The server's message is shown when there is one. With no result or an empty
                // message, the network-disconnect text is shown and the list stays open for
                // another try.
                ToastUtils.show(result == null || TextUtils.isEmpty(result.getMsg())
                        ? getString(R.string.toast_net_work_disconnect) : result.getMsg(), false);
            }
        }
    }
}
