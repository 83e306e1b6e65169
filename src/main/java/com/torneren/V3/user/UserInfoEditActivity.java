/*
 * Lets the signed-in user change one profile attribute that the intent's params map describes.
 * onCreate reads the map and pre-fills the input. The head view's save button then runs SaveTask
 * on a background thread, and SaveTask posts the trimmed value to the path given in the map. On
 * code 0 the value is also written into the session preferences under the given key, so screens
 * that read UserSession see it without refetching, and the screen closes. On any other result the
 * screen stays open and shows an error toast.
 */
package com.torneren.V3.user;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.torneren.V3.R;
import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.social.widget.LoadingDialog;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.user.api.UploadApi;
import com.torneren.V3.util.SerializableMap;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.ToastUtils;
import com.torneren.V3.widget.TornerenHeadView;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits one attribute of the signed-in user. Extra "params" (SerializableMap): "edit.attr" the
 * server's name of it, "edit.value" the current value, "edit.url" the server path,
 * "edit.saveKey" the session key the new value is stored under, "edit.activity_title" the title.
 */
public class UserInfoEditActivity extends TornerenBaseActivity implements View.OnClickListener {

    private EditText input;
    /**
     * The map from the intent extra, read on the main thread and again by SaveTask in the
     * background; it is never replaced after onCreate.
     */
    private Map<String, Object> params;
    private LoadingDialog loadingDialog;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_edit);
        SerializableMap<String, Object> map = (SerializableMap<String, Object>) getIntent().getSerializableExtra("params");
        // Without the params extra there is nothing to edit, so the screen closes before any view
        // is set up and the fields stay null.
        if (map == null || map.getMap() == null) {
            finish();
            return;
        }
        params = map.getMap();

        TornerenHeadView headView = ViewUtils.findView(this, R.id.head_view);
        headView.setCenterStr(String.valueOf(params.get("edit.activity_title")));
        headView.setRightStr(R.string.user_edit_save);
        headView.setTitleClickListener(this);

        input = ViewUtils.findView(this, R.id.edit_input);
        Object value = params.get("edit.value");
        input.setText(value == null ? "" : value.toString());
    }

    @Override
    public void onClick(View v) {
        // Both ids belong to the shared head view, which onCreate registered this activity with.
        if (v.getId() == R.id.head_left_button) {
            finish();
        } else if (v.getId() == R.id.head_right_tv) {
            // The text is trimmed first, so input of only spaces counts as empty and nothing is
            // sent.
            String value = input.getText().toString().trim();
            if (TextUtils.isEmpty(value)) {
                ToastUtils.show(R.string.user_edit_empty, false);
                return;
            }
            // A new dialog is made for each save; SaveTask.onPostExecute dismisses it.
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            TaskExecutor.execute(new SaveTask(), value);
        }
    }

    private class SaveTask extends AsyncTask<String, Void, HttpResult> {
        /**
         * Kept from doInBackground so onPostExecute stores exactly the value that was sent;
         * AsyncTask makes the background write visible on the main thread.
         */
        private String value;

        @Override
        protected HttpResult doInBackground(String... values) {
            value = values[0];
            Map<String, String> attrs = new HashMap<>();
            // The single form field is named by edit.attr, so "nick" with the value "Max" sends
            // nick=Max.
            attrs.put(String.valueOf(params.get("edit.attr")), value);
            return UploadApi.editUser(String.valueOf(params.get("edit.url")), attrs);
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            // Once the screen is closing the result is dropped, and so is the preference write.
            if (isFinishing()) {
                return;
            }
            loadingDialog.dismiss();
            // Only code 0 counts as success; a null result means the request itself failed.
            if (result != null && result.getCode() == 0) {
                // commit writes synchronously, so the preferences hold the new value before finish
                // returns to the previous screen.
                getSharedPreferences(UserSession.PREFS, Context.MODE_PRIVATE).edit()
                        .putString(String.valueOf(params.get("edit.saveKey")), value).commit();
                if (!TextUtils.isEmpty(result.getMsg())) {
                    ToastUtils.show(result.getMsg(), true);
                }
                finish();
            } else {
                // The server's message is preferred; the network error text is used when there is
                // no result or no message.
                ToastUtils.show(result == null || TextUtils.isEmpty(result.getMsg())
                        ? getString(R.string.toast_net_work_disconnect) : result.getMsg(), false);
            }
        }
    }
}
