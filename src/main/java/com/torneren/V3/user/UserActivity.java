/*
 * Shows the signed-in user's nickname, avatar and car from UserSession, and lets the user edit
 * them, change the avatar or log out. Changing the avatar runs through an options dialog, then the
 * camera or an image picker, then a square crop written to a file under CCGlobal.MAIN_DIR. Last
 * comes an upload on a background AsyncTask, whose result saves the new head URL and refreshes the
 * page. onActivityResult chains these steps by request code. cameraImageUri and cropImagePath
 * carry the files between steps and are saved in the instance state.
 */
package com.torneren.V3.user;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.AppSession;
import com.torneren.V3.R;
import com.torneren.V3.share.ShareIntents;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.more.setting.LoginSettings;
import com.torneren.V3.social.widget.LoadingDialog;
import com.torneren.V3.social.widget.dialog.OperateDialog;
import com.torneren.V3.user.api.UploadApi;
import com.torneren.V3.user.account.UserApi;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.user.model.Car;
import com.torneren.V3.util.SerializableMap;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.ImageUtil;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TornerenSettingItemView;
import com.torneren.V3.widget.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息页面。
 */
public class UserActivity extends TornerenBaseActivity implements View.OnClickListener {
    private static final String TAG = "UserActivity";
    /**
     * Used for both outputX and outputY with a 1:1 aspect, so the avatar comes back as a 600 by
     * 600 square.
     */
    private static final int CROP_SIZE = 600;   // 裁剪图片大小

    private ImageView headPhotoView;
    private TornerenSettingItemView nickItem;
    private TornerenSettingItemView carItem;
    private OperateDialog operateDialog;

    private Uri cameraImageUri;   // 拍照保存照片的路径
    /**
     * File URI the crop app writes to. It is set together with cropImageFile and cropImagePath by
     * getCropOutputUri, and cropImagePath is what the upload later reads.
     */
    private Uri cropImageUri;

    private File cropImageFile;
    private String cropImagePath;   // 裁剪后图片的保存路径

    private UploadAvatarTask uploadAvatarTask;
    private RefreshUserTask refreshUserTask;

    private LoadingDialog loadingDialog;

    /**
     * Request codes that onActivityResult tells apart; each result starts the next step of the
     * avatar flow.
     */
    private final int requestCamera = 1;  // camera
    private final int requestPick = 2;    // pick photo
    private final int requestCrop = 8;    // crop
    /**
     * Set only on logout, so that finish() returns RESULT_OK; any other exit leaves the result
     * unset.
     */
    private boolean finishWithResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_user);
        // The camera or crop app may be in front while this activity is recreated.
        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
            cropImagePath = savedInstanceState.getString("cropImagePath");
        }

        initViews();
        // User info is fetched only when the car feature is on and no car is cached yet.
        if (UserSession.getCar(this) == null && AppSession.isCarEnabled()) {
            loadUserInfo();
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {

        TornerenHeadView headView = ViewUtils.findView(this, R.id.head_view);
        headView.setLeftClickListener(this);

        headPhotoView = ViewUtils.findView(this, R.id.id_userHeadPhoto);
        nickItem = ViewUtils.findView(this, R.id.click_edit_nick);
        carItem = ViewUtils.findView(this, R.id.click_edit_car);

        ViewUtils.setClickListener(this, R.id.click_editUserHeadPhoto, this);
        ViewUtils.setClickListener(this, R.id.click_edit_nick, this);
        ViewUtils.setClickListener(this, R.id.click_logout, this);

        if (!AppSession.isCarEnabled()) {
            ViewUtils.setVisibility(this, R.id.click_edit_car, View.GONE);
        } else {
            ViewUtils.setClickListener(this, R.id.click_edit_car, this);
        }
    }

    /**
     * 加载用户信息。
     */
    private void loadUserInfo() {
        // Any earlier refresh is cancelled first, so only the newest task updates the page. The
        // loading dialog is shown only when there is no cached car, and RefreshUserTask hides it
        // when done.
        cancelTask(refreshUserTask);
        refreshUserTask = new RefreshUserTask();
        TaskExecutor.execute(refreshUserTask, new Void[0]);
        if (UserSession.getCar(this) == null) {
            showLoading();
        }
    }

    /**
     * 上传头像。
     */
    private void uploadAvatar() {
        // Cancels an upload that is still running, so only the latest crop's result reaches
        // onPostExecute.
        cancelTask(uploadAvatarTask);
        uploadAvatarTask = new UploadAvatarTask();
        TaskExecutor.execute(uploadAvatarTask, new Void[0]);
    }

    private void cancelTask(AsyncTask task) {
        if (task != null) {
            // cancel(true) may interrupt the background thread, and a cancelled AsyncTask skips
            // onPostExecute, so no dialog or view is touched afterwards.
            task.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads UserSession each time the page comes back to the front, so values saved while
        // another screen was open, such as the nickname or car, show here.
        updateViews();
    }

    /**
     * 刷新页面
     */
    private void updateViews() {
        nickItem.setSettingItemValue(UserSession.getNickname(this));
        loadHeadPhoto(UserSession.getHeadUrl(this));
        updateCarItem();
    }

    private void updateCarItem() {

        Car car = UserSession.getCar(this);

        // With no cached car, the item shows the user_car_empty text instead of a series name.
        if (car != null) {
            carItem.setSettingItemValue(car.getSeries_name());
        } else {
            carItem.setSettingItemValue(R.string.user_car_empty);
        }
    }

    /**
     * 显示头像
     */
    private void loadHeadPhoto(String url) {
        // An empty head URL shows the bundled default avatar and loads nothing.
        if (StringUtils.isEmpty(url)) {
            headPhotoView.setImageResource(R.mipmap.social_default_head);
        } else {
            ImageLoader.getInstance().displayImage(UserSession.getHeadUrl(this), headPhotoView, ImageUtil.getHeadOptions());
        }
    }

    /**
     * 显示拍照/本地照片 对话框
     */
    private void showAvatarDialog() {
        // The dialog is built once and reused. This activity is its click listener, so its buttons
        // arrive in onClick as operate_cancel, operate_first and operate_second.
        if (operateDialog == null) {
            operateDialog = new OperateDialog(this);
            operateDialog.show();
            operateDialog.setOperateTexts(getString(R.string.user_avatarFromCamera), getString(R.string.user_avatarFromGalley));
            operateDialog.setOperateClickListener(this);
        } else {
            operateDialog.show();
        }
    }

    private void dismissAvatarDialog() {
        if (operateDialog != null) {
            operateDialog.dismiss();
        }
    }

    /**
     * 拍照获取头像
     */
    private void takePhoto() {
        // saveDir stays empty unless external storage is mounted, and an empty saveDir ends the
        // flow with a toast.
        String saveDir = "";
        // 判断是否挂载了SD卡
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            saveDir = CCGlobal.MAIN_DIR;
            File savePath = new File(saveDir);
            if (!savePath.exists()) {
                savePath.mkdirs();
            }
        }

        if (StringUtils.isEmpty(saveDir)) {
            ToastUtils.show(R.string.user_tip_saveImageFail, false);
            return;
        }

        cameraImageUri = Uri.fromFile(new File(saveDir, "cdd_avatar_temp.jpg"));
        Intent takeback = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takeback.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        // The camera gets the file through the app's FileProvider (a file:// output fails from API 24).
        takeback.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.torneren.V3.intl.fileProvider", new File(cameraImageUri.getPath())));
        startActivityForResult(takeback, requestCamera);
    }

    /*
     * 本地照片获取头像
     */
    private void pickPhoto() {
        String chooserTitle = getString(R.string.user_choose_picture);
        // Before API 19, any GET_CONTENT provider of images is offered; from 19 on, the picker is
        // ACTION_PICK on the media store images. Both use requestPick, so onActivityResult crops
        // data.getData() either way.
        if (Build.VERSION.SDK_INT < 19) {
            Intent choose = new Intent();
            choose.setAction(Intent.ACTION_GET_CONTENT);
            choose.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            choose.setType("image/*");
            startActivityForResult(Intent.createChooser(choose, chooserTitle), requestPick);
        } else {
            Intent choose = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            choose.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            choose.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(Intent.createChooser(choose, chooserTitle), requestPick);
        }
    }

    /**
     * Takes the output extension from the input's path, using ImageUtil.uriToPath first and
     * getRealPathFromUri when that gives an empty path. An empty extension falls back to jpg, so
     * an input with extension png crops to cdd_crop.png and one without crops to cdd_crop.jpg.
     * Because the name is fixed, each crop replaces the previous one.
     */
    private Uri getCropOutputUri(Uri orignalInput) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(CCGlobal.MAIN_DIR);
            if (!file.exists()) file.mkdirs();

            String path = ImageUtil.uriToPath(orignalInput);
            String subfix = FileUtils.getExtension(StringUtils.isEmpty(path) ? ImageUtil.getRealPathFromUri(this, orignalInput) : path);
            String saveFileName = "cdd_crop." + (StringUtils.isEmpty(subfix) ? "jpg" : subfix);

            cropImagePath = new File(CCGlobal.MAIN_DIR, saveFileName).getPath();
            cropImageFile = new File(cropImagePath);
            cropImageUri = Uri.fromFile(cropImageFile);
            return cropImageUri;
        }

        // Without mounted storage no output file is chosen, and the null return tells startCrop to
        // stop.
        ToastUtils.show(R.string.user_tip_saveImageFail, false);
        return null;
    }

    // 裁剪图片
    private void startCrop(Uri image) {
        // Starts a crop intent with a 1:1 aspect, scaled to CROP_SIZE on both sides, that writes
        // to the file chosen by getCropOutputUri.
        Intent intent = new Intent("com.android.camera.action.CROP");
        // A file:// image (the camera's photo) goes through the FileProvider (a file:// URI fails from API 24).
        intent.setDataAndType("file".equals(image.getScheme()) ? ShareIntents.fileUri(this, image.getPath()) : image, "image/*");
        Uri output = getCropOutputUri(image);
        if (output == null) return; // no storage: getCropOutputUri showed its toast, and no crop starts
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // The read grant lets the crop app open the input image when it is a content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, requestCrop);
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    private void hideLoading() {
        // A task can finish after the activity has begun finishing, so the dialog is left alone in
        // that case.
        if (!isFinishing()) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_left_tv:
            case R.id.head_left_button:
                finish();
                break;
            case R.id.click_edit_nick:
                editNickname();
                break;
            case R.id.click_edit_car:
                openActivity(CarListActivity.class);
                break;
            case R.id.click_editUserHeadPhoto:
                if (operateDialog == null) {
                    showAvatarDialog();
                }
                operateDialog.show();
                break;
            case R.id.click_logout:
                // Logs out; finishWithResult then makes finish() report RESULT_OK to the caller.
                LoginSettings.logout(this);
                finishWithResult = true;
                finish();
                break;
            case R.id.operate_cancel:
                dismissAvatarDialog();
                break;
            case R.id.operate_first:
                // The chosen activity is started before the dialog is dismissed, and its result
                // comes back in onActivityResult.
                takePhoto();
                dismissAvatarDialog();
                break;
            case R.id.operate_second:
                pickPhoto();
                dismissAvatarDialog();
                break;
        }
    }

    /**
     * 修改昵称。
     */
    private void editNickname() {
        // Passes the edit screen a map under the params extra: the attribute name, the value
        // currently shown, a server path, a save key and the screen title.
        Intent it = new Intent(this, UserInfoEditActivity.class);

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("edit.attr", "nick");
        map.put("edit.value", nickItem.getSettingItemValue());
        map.put("edit.url", "/user/editUser");// 修改地址
        map.put("edit.saveKey", "user_nickname");
        map.put("edit.activity_title", getString(R.string.user_nickname));

        SerializableMap<String, Object> serializableMap = new SerializableMap<String, Object>();
        serializableMap.setMap(map);

        it.putExtra("params", serializableMap);
        it.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(it);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled camera, picker or crop ends the flow here with nothing stored.
        if (resultCode != RESULT_OK) return;

        // Camera and picker results both go to the crop step. Only the crop result uploads,
        // reading the cropImagePath set when the crop started.
        if (requestCode == requestCamera) {
            startCrop(cameraImageUri);
        } else if (requestCode == requestPick) {
            startCrop(data.getData());
        } else if (requestCode == requestCrop) {
            showLoading();
            uploadAvatar();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are needed by the next onActivityResult, which may reach a recreated
        // instance; onCreate restores them.
        outState.putParcelable("cameraImageUri", cameraImageUri);
        outState.putString("cropImagePath", cropImagePath);
    }

    @Override
    public void finish() {
        // setResult has to come before super.finish() for the caller to receive it.
        if (finishWithResult) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps either task from running its onPostExecute on a destroyed activity.
        cancelTask(refreshUserTask);
        cancelTask(uploadAvatarTask);
    }

    /**
     * 根据选定的图片，上传头像
     */
    private HttpResult buildUploadRequest() {
        // Runs on the upload task's background thread. It sends a type field of 1 and the cropped
        // file as an img part, given as its file name, the image/jpeg type and its path.
        String filename = new File(cropImagePath).getName();

        List<String[]> params = new ArrayList<String[]>();
        params.add(new String[]{"type", "1"});

        String img[] = new String[]{"img", filename, "image/jpeg", cropImagePath};
        return UploadApi.upload(params, img);
    }

    /**
     * 刷新最新的用户信息。
     */
    private class RefreshUserTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Saves the fetched info only when the code is 0 and the data is non-empty; on any
            // failure the cached data stays.
            HttpResult response = UserApi.fetchUserInfo();
            if (response != null && response.getCode() == 0 && !StringUtils.isEmpty(response.getData())) {
                UserSession.saveUserInfo(UserActivity.this, response.getData());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs whether or not the fetch succeeded, so the loading dialog is hidden and the car
            // item shows whatever is cached.
            super.onPostExecute(result);
            hideLoading();
            updateCarItem();
        }

    }

    private class UploadAvatarTask extends AsyncTask<Void, Void, HttpResult> {

        @Override
        protected HttpResult doInBackground(Void... params) {
            return buildUploadRequest();
        }

        @Override
        protected void onPostExecute(HttpResult result) {
            super.onPostExecute(result);
            hideLoading();

            // Starts from the network-error text, which is shown when there is no result or the
            // reply can't be parsed.
            String content = getString(R.string.toast_net_work_disconnect);
            if (result != null) {
                // Success needs code 0 and non-empty data. A failure that carries a server message
                // shows that message instead of the default.
                if (result.getCode() == 0 && !StringUtils.isEmpty(result.getData())) {
                    try {
                        if (!StringUtils.isEmpty(result.getMsg())) {
                            ToastUtils.show(result.getMsg(), true);
                        }
                        JSONObject json = new JSONObject(result.getData());

                        String url = json.optString("head_url", "");
                        if (!StringUtils.isEmpty(url)) {
                            // The new avatar may keep the same URL, so it is removed from the
                            // image loader's memory and disk caches before saving; this makes
                            // updateViews fetch the new image.
                            MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
                            DiskCacheUtils.removeFromCache(url, ImageLoader.getInstance().getDiskCache());
                            UserSession.saveHeadUrl(UserActivity.this, url);
                        }

                        updateViews();
                        // Returning here skips the error toast at the end.
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (!StringUtils.isEmpty(result.getMsg())) {
                    content = result.getMsg();
                }
            }

            ToastUtils.show(content, false);
        }
    }
}
