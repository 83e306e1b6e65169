/*
 * Shows an app or device firmware update taken from the launching Intent, downloads its package,
 * and then either opens the APK installer or sends the firmware to the connected device over the
 * local network. bindVersionInfo fixes updateType, the target directory and whether the package
 * already exists, and the download button then branches on packageDownloaded and updateType.
 * Download status comes through downloadRtn as handler messages, and onHandleMessage also runs the
 * network retry loop and the upload results. For a device update a server socket waits on port
 * 8888 while an IOCtrl message gives the device the phone's address, the port and the package MD5,
 * and the file is streamed to whoever connects.
 */
package com.torneren.V3.more.update;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.AppNetworkManager;
import com.torneren.V3.R;
import com.torneren.V3.http.upload.ProgressListener;
import com.torneren.V3.dialog.ConfirmDialog;
import com.torneren.V3.dialog.ConfirmLoadingDialog;
import com.torneren.V3.dialog.LoadingProgressDialog;
import com.torneren.V3.model.HttpResult;
import com.torneren.V3.model.UpdateInfoEntity;
import com.torneren.V3.provider.dao.entity.FacturerVersionEntity;
import com.torneren.V3.util.DateUtils;
import com.torneren.V3.util.DownloadExecutor;
import com.torneren.V3.util.FileNameUtil;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.Md5Utils;
import com.torneren.V3.util.NetworkUtils;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;
import com.alibaba.fastjson.JSONObject;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.download.UNDLFile;
import com.meltelin.un.tool.download.UNDLRunnable;
import com.meltelin.un.tool.download.UNDLRunnableListener;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class UpdateInfoActivity extends TornerenBaseActivity
		implements View.OnClickListener, UNDLRunnableListener {

	/** 传递的固件信息 */
	public static final String EXTRA_UPDATE_INFO = "UpdateInfoActivity.update.info";

	/**
	 * Private handler codes, handled in onHandleMessage next to the UNDLRunnable DL_* codes.
	 */
	private static final int MSG_DOWNLOAD_DONE = 0x1234;
	private static final int MSG_WIFI_RETRY = 0x1235;
	private static final int MSG_UPLOAD_DONE = 0x1236;
	private static final int MSG_UPLOAD_FAIL = 0x1237;

	/**
	 * With one-second spacing this allows about sixteen checks, roughly sixteen seconds, before
	 * giving up on the network.
	 */
	private static final int MAX_WIFI_RETRY = 15;

	private TextView newestVersionText, updateContentText, downloadButton,
			currentVersionText, packageFileInfoText;

	private LoadingProgressDialog progressDialog;
	/** 下载固件信息 */
	private FacturerVersionEntity versionEntity;

	private ConfirmDialog wifiDialog;
	private ConfirmDialog otaDialog;
	private ConfirmLoadingDialog otaLoadingDialog;

	private TornerenHeadView headView;

	/** 设备升级包目录 */
	private String packageDir;

	/** 标记升级包是否已下载 */
	private boolean packageDownloaded = false;

	/**
	 * Non-null only while a download is in flight; cleared on done, failure, cancel or the
	 * dialog's cancel button.
	 */
	private UNDLRunnable downloadRunnable;
	/** 升级信息 */
	private UpdateInfoEntity updateInfo;

	private String downloadDir, apkFileName;

	private int updateType = 0;// 1: app升级 2: 设备升级
	private AppNetworkManager netManager;
	private int wifiRetryCount = 0;
	/** 等待设备取升级包的本地端口，页面销毁时关闭 */
	private volatile ServerSocket otaServerSocket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_info);
		initViews();
		bindVersionInfo();
		this.netManager = AppNetworkManager.getInstance();
	}

	private void initViews() {

		headView = ViewUtils.findView(this,
				R.id.head_view);
		headView.setLeftClickListener(this);

		currentVersionText = ViewUtils.findView(this,
				R.id.update_current_version);
		newestVersionText = ViewUtils.findView(this,
				R.id.update_newest_version);
		updateContentText = ViewUtils.findView(this,
				R.id.update_info_content);
		downloadButton = ViewUtils.findView(this,
				R.id.download_package_btn);
		packageFileInfoText = ViewUtils.findView(this,
				R.id.package_file_info);

		downloadButton.setOnClickListener(this);
	}

	private void bindVersionInfo() {
		// Without the extra there is nothing to show, so the screen closes at once.
		versionEntity = (FacturerVersionEntity) getIntent()
				.getSerializableExtra(EXTRA_UPDATE_INFO);

		if (versionEntity == null) {
			finish();
			return;
		}
		// Type 1 is an app update and type 2 a device update; any other type keeps the default
		// texts and uses CCGlobal.DOWNLOAD_DIR.
		this.updateType = versionEntity.getType();
		if (updateType == 1) {
			headView.setCenterStr(R.string.setting_version_app);
			downloadButton.setText(R.string.update_info_download_app);
		}
		final UpdateInfoEntity update = versionEntity
				.getUpdateInfo();
		if (versionEntity == null || update == null) {
			return;
		}
		String newVersion = update.getVersion_name();
		if (newVersion != null) {
			if (updateType == 1) {
				// App版本号加V前缀
				newVersion = "V" + newVersion;
			}
		}
		newestVersionText.setText(newVersion);
		updateContentText.setText(update.getDesc());
		String path = CCGlobal.DOWNLOAD_DIR;
		if (updateType == 1) {
			// 显示当前App版本号
			currentVersionText.setText(versionEntity.getVersion());
			// The name comes from the version code, for example code 42 gives "CDR_V3_42.apk";
			// installApk rebuilds the same path, so both must agree.
			apkFileName = "CDR_V3_"
					+ update.getVersion_code() + ".apk";
			packageDownloaded = FileUtils
					.isFileExist(path + File.separator + apkFileName);
		} else if (updateType == 2) {
			StringBuilder version = new StringBuilder(versionEntity.getModel())
					.append("-")
					.append(versionEntity.getVersion()).append("-")
					.append(DateUtils.formatTime(
							versionEntity.getBuildtime(), true));
			currentVersionText.setText(version.toString());
			// Also sets packageDir, which the MD5 check, the transfer and startUploadTask need, so
			// those device paths only work after this branch ran.
			path = buildFullImgDir();
			packageDownloaded = FileUtils
					.isFileExist(path + File.separator
							+ "full_img.fex");
		}
		downloadDir = path;
		this.updateInfo = update;
		showPackageSize(update.getSize());
	}

	/**
	 * Builds DOWNLOAD_DIR/manufacturer_model-version; for example manufacturer "maker", model "X1"
	 * and version "2.0" give DOWNLOAD_DIR/maker_X1-2.0.
	 */
	private String buildFullImgDir() {
		StringBuilder sb = new StringBuilder(CCGlobal.DOWNLOAD_DIR);
		sb.append(File.separator);
		sb.append(versionEntity.getManufacturer());
		sb.append("_");
		sb.append(versionEntity.getModel());
		sb.append("-");
		sb.append(versionEntity.getVersion());
		packageDir = sb.toString();
		return sb.toString();
	}

	private void showPackageSize(long size) {
		// An existing package turns the button into install or update, and its size is no longer
		// shown.
		if (packageDownloaded) {
			packageFileInfoText
					.setText(R.string.update_info_package_downloaded);
			if (updateType == 1) {
				downloadButton.setText(R.string.update_info_install_app);
			} else {
				downloadButton.setText(R.string.update_info_update_device);
			}
		} else {
			final String fileSize = FileNameUtil.formatFileSize(size);
			packageFileInfoText.setText(
					getString(R.string.update_info_package_undownload_size,
							fileSize));
		}
	}

	private void showDownloadProgress(boolean canCancel, int messageResId) {
		if (progressDialog == null) {
			progressDialog = new LoadingProgressDialog(this);
		}
		// The dialog object is still created, but a finishing activity never shows it.
		if (isFinishing()) {
			return;
		}
		progressDialog.show();
		progressDialog.setCancelable(false);
		progressDialog.setMessage(messageResId);
		progressDialog.setProgressValue(0);
		// The cancel listener is set again on every show, so it always cancels the current
		// downloadRunnable.
		if (canCancel) {
			progressDialog.setOnCancelClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (downloadRunnable != null) {
						downloadRunnable.cancelDownload();
						downloadRunnable = null;
					}
					progressDialog.dismiss();
				}
			});
		} else {
			progressDialog.setCancelVisibility(View.GONE);
		}
	}

	private void dismissProgressDialog() {
		if (!isFinishing()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case UNDLRunnable.DL_START:
			showDownloadProgress(true, R.string.update_info_package_loading);
			break;
		case UNDLRunnable.DL_DONE:
			// The bar is filled and MSG_DOWNLOAD_DONE is delayed one second, so the full bar stays
			// visible before the dialog closes.
			progressDialog.setProgress(1F);
			downloadRunnable = null;
			handler.sendEmptyMessageDelayed(MSG_DOWNLOAD_DONE, 1000);
			break;
		case UNDLRunnable.DL_FAILED:
		case UNDLRunnable.DL_CANCELLED:
			dismissProgressDialog();
			downloadRunnable = null;
			break;
		case UNDLRunnable.DL_PROGRESS:
			// msg.obj is the UNDLFile that downloadRtn attached.
			UNDLFile file = (UNDLFile) msg.obj;
			progressDialog.setProgress(file.getProgress());
			break;
		case MSG_DOWNLOAD_DONE:
			dismissProgressDialog();
			packageFileInfoText.setText(R.string.update_info_package_downloaded);
			packageDownloaded = true;
			if (updateType == 1) {
				// An app package opens the installer straight away; a device package waits for the
				// user to press update.
				installApk();
				downloadButton.setText(R.string.update_info_install_app);
			} else {
				downloadButton.setText(R.string.update_info_update_device);
			}
			break;
		case MSG_WIFI_RETRY:
			// Once the network is up, the retry count resets and the pending download starts with
			// the same file name as the button would use.
			if (NetworkUtils.isNetworkAvailable(this)) {
				wifiRetryCount = 0;
				dismissConfirmLoading();
				if (updateType == 1) {
					startDownload(apkFileName, downloadDir, updateInfo);
				} else {
					startDownload("full_img.fex", downloadDir,
							updateInfo);
				}
			} else if (wifiRetryCount < MAX_WIFI_RETRY) {
				wifiRetryCount++;
				handler.sendEmptyMessageDelayed(MSG_WIFI_RETRY, 1000);
			} else {
				wifiRetryCount = 0;
				dismissConfirmLoading();
				ToastUtils.show(R.string.wifi_change_to_net_fail, false);
			}
			break;
		case MSG_UPLOAD_DONE:
			dismissConfirmLoading();
			// After the upload a one-button notice opens, and its confirm closes the screen.
			showOtaConfirm(false, R.string.update_info_ota_warning_argin);
			break;
		case MSG_UPLOAD_FAIL:
			// Also comes after onDestroy closed the port; the closed screen shows nothing.
			if (!isFinishing()) {
				dismissConfirmLoading();
				ToastUtils.show(R.string.update_info_ota_send_fail, false);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left_button:
			finish();
			break;
		case R.id.download_package_btn:
			if (packageDownloaded) {
				// 本地已经下载了升级包，点击直接升级
				if (updateType == 1) {
					installApk();
				} else {
					// 局域网升级
					startOtaUpdate();
				}
			} else {
				if (updateType == 1) {
					// 下载App升级包
					startDownload(apkFileName, downloadDir, updateInfo);
				} else {
					// 下载设备升级包
					startDownload("full_img.fex", downloadDir,
							updateInfo);
				}
			}
			break;
		default:
			break;
		}
	}

	private void startDownload(String fileName, String downloadDir,
			UpdateInfoEntity updateInfo) {
		if (updateInfo == null) {
			return;
		}
		String url = updateInfo.getDownload_url();
		if (StringUtils.isEmpty(url)) {
			return;
		}
		// In CCGlobal's AP mode no download starts; the user is asked to switch networks, and
		// MSG_WIFI_RETRY starts it later.
		if (CCGlobal.isWifiApMode()) {
			showWifiChangeDialog();
		} else {
			if (NetworkUtils.isNetworkAvailable(this)) {
				// The runnable reports start, progress, done, failure and cancel back through
				// downloadRtn.
				UNDLFile file = new UNDLFile(fileName, url, downloadDir,
						updateInfo.getSize());
				downloadRunnable = new UNDLRunnable(file, this);
				DownloadExecutor.execute(downloadRunnable);
			} else {
				ToastUtils.show(R.string.toast_net_work_unuseable, false);
			}
		}

	}

	private void showWifiChangeDialog() {
		if (isFinishing()) {
			return;
		}
		if (wifiDialog == null) {
			wifiDialog = new ConfirmDialog(this);
		}
		wifiDialog.show();
		wifiDialog.setCancelable(true);
		wifiDialog.setMessage(R.string.wifi_current_device_tips);
		wifiDialog.setOnConfirmClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				wifiDialog.dismiss();
				showConfirmLoading(R.string.wifi_change_device_to_net);
				// The first retry check is posted one second after the switch request, and each
				// failed check posts the next.
				netManager.switchToNetwork();
				handler.sendEmptyMessageDelayed(MSG_WIFI_RETRY, 1000);
			}
		});
		wifiDialog.setOnCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				wifiDialog.dismiss();
			}
		});
	}

	private void showConfirmLoading(int messageResId) {
		if (otaLoadingDialog == null) {
			otaLoadingDialog = new ConfirmLoadingDialog(this);
		}
		otaLoadingDialog.show();
		// Back may close this dialog, but touches outside it do not.
		otaLoadingDialog.setCancelable(true);
		otaLoadingDialog.setCanceledOnTouchOutside(false);
		otaLoadingDialog.setMessage(messageResId);
	}

	private void dismissConfirmLoading() {
		if (otaLoadingDialog != null && otaLoadingDialog.isShowing()) {
			otaLoadingDialog.dismiss();
		}
	}

	private void installApk() {
		String installFile = CCGlobal.DOWNLOAD_DIR + File.separator
				+ this.apkFileName;
		File file = new File(installFile);
		// A missing file does nothing, with no message to the user.
		if (file.exists()) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
	}

	private void startOtaUpdate() {
		// Offline gives a toast, a matching device gets the confirm dialog, and a different device
		// gets a change-device toast.
		if (!CCGlobal.isDeviceConnect()) {
			ToastUtils.show(R.string.update_info_ota_device_offline,
					false);
		} else if (isSameDeviceVersion()) {
			showOtaConfirm(true, R.string.update_info_ota_warning);
		} else {
			ToastUtils.show(R.string.update_info_ota_change_device,
					false);
		}
	}

	private boolean isSameDeviceVersion() {
		if (versionEntity == null) {
			return false;
		}
		// For example model "X1" and version "2.0" give "X1-2.0", which must equal the device's
		// getOtaVersion() while the manufacturers also match.
		String remoteOTAVersion = new StringBuilder()
				.append(versionEntity.getModel()).append("-")
				.append(versionEntity.getVersion()).toString();
		boolean isSameManufacturer = versionEntity.getManufacturer()
				.equals(CCGlobal.device.getManufacturer());
		boolean isSameVersion = remoteOTAVersion
				.equals(CCGlobal.device.getOtaVersion());
		return isSameManufacturer && isSameVersion;
	}

	private boolean checkFullImgMd5() {
		String packagePath = packageDir + File.separator
				+ "full_img.fex";
		String fullImgMd5 = Md5Utils.getFileMd5(packagePath);
		// The comparison ignores case, and a null file hash gives false.
		return fullImgMd5 != null && fullImgMd5.equalsIgnoreCase(updateInfo.getMd5());
	}

	private void showOtaConfirm(final boolean isConfirm, int message) {
		if (isFinishing()) {
			return;
		}
		if (otaDialog == null) {
			otaDialog = new ConfirmDialog(this);
		}
		if (!isConfirm) {
			otaDialog.hideCancelButton();
		}
		otaDialog.show();
		otaDialog.setMessage(message);
		otaDialog.setOnConfirmClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				otaDialog.dismiss();
				// A confirming dialog starts the transfer; the notice variant closes the screen
				// instead.
				if (isConfirm) {
					sendOtaIfConnected();
				} else {
					finish();
				}
			}
		});
	}

	private void sendOtaIfConnected() {
		if (CCGlobal.isDeviceConnect()) {
			startOtaTransfer();
		}
	}

	private void startOtaTransfer() {
		final String packagePath = packageDir + File.separator
				+ "full_img.fex";
		final File fullImg = new File(packagePath);
		// A package that exists but fails the MD5 check is deleted and the screen returns to the
		// download state; a package that does not exist gets the toast in the last branch.
		if (fullImg.exists() && !checkFullImgMd5()) {
			// 升级包校验失败，删除后需重新下载
			fullImg.delete();
			packageDownloaded = false;
			showPackageSize(updateInfo.getSize());
			ToastUtils.show(R.string.update_info_ota_packege_unexist,
					false);
			return;
		}
		if (fullImg.exists()) {
			showConfirmLoading(R.string.setting_update_uploading_file);
			// 在本地端口上等待设备连接，把升级包发送给设备
			new Thread() {

				@Override
				public void run() {
					ServerSocket serverSocket = null;
					Socket socket = null;
					FileInputStream fis = null;
					try {
						// The socket is published in otaServerSocket so onDestroy can close it and
						// end a blocking accept; only one connection is accepted.
						serverSocket = new ServerSocket(
								8888);
						otaServerSocket = serverSocket;
						socket = serverSocket.accept();
						if (socket.isConnected() && !socket.isClosed()) {
							OutputStream os = socket.getOutputStream();
							BufferedOutputStream bos = new BufferedOutputStream(
									os);
							fis = new FileInputStream(fullImg);
							int readLen = 0;
							byte[] buffer = new byte[4096];
							// Copies in 4096-byte chunks until read returns -1; a 10000-byte file
							// goes as 4096, 4096 and 1808 bytes.
							while ((readLen = fis.read(buffer)) > 0) {
								bos.write(buffer, 0, readLen);
							}
							bos.flush();
							bos.close();
							fis.close();
						}
						socket.close();
						serverSocket.close();
						// Done is posted after both sockets close, even when the accepted socket
						// was not connected.
						handler.sendEmptyMessage(MSG_UPLOAD_DONE);
					} catch (IOException e) {
						e.printStackTrace();
						try {
							if (fis != null) fis.close();
							if (socket != null) socket.close();
							if (serverSocket != null) serverSocket.close();
						} catch (IOException ignored) {
						}
						handler.sendEmptyMessage(MSG_UPLOAD_FAIL);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}.start();
			// The device is told the phone's current IP, the same port the thread listens on, and
			// the package MD5.
			String fwHost = formatIp(netManager.getIpAddress());
			String fwPort = "8888";
			String fwVerInfo = updateInfo.getMd5();
			int ioType = 41067;
			IOCtrlMessage msg = new IOCtrlMessage(CCGlobal.deviceSid, ioType,
					UNIOCtrlDefs.AW_cdr_ota_adress.combindContent(fwHost, fwPort,
							fwVerInfo),
					UNIOCtrlDefs.AW_cdr_ota_adress.getTotalSize());
			UNTool.getInstance().sendIOCtrlMsg(msg);
		} else {
			ToastUtils.show(R.string.update_info_ota_packege_unexist,
					false);
		}
	}

	/** 将整型的IP地址转换成点分格式 */
	private String formatIp(int ipInt) {
		int A = ipInt & 255;
		int B = ipInt >> 8 & 255;
		int C = ipInt >> 16 & 255;
		int D = ipInt >> 24 & 255;
		return A + "." + B + "." + C + "." + D;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends a wait for a device that never connected, so the port is free for the next update.
		if (otaServerSocket != null) {
			try {
				otaServerSocket.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	public void downloadRtn(int what, UNDLRunnable dlRunnable) {
		// Each download status is forwarded as a handler message carrying the runnable's UNDLFile,
		// so onHandleMessage handles it on the handler's thread.
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.obj = dlRunnable.getDlFile();
		msg.sendToTarget();
	}

	private UploadTask uploadTask;

	/**
	 * Cancels any earlier upload first; the file length is passed so progress can be shown as a
	 * fraction.
	 */
	public void startUploadTask() {
		if (uploadTask != null) {
			uploadTask.cancel(true);
			uploadTask = null;
		}
		String filePath = packageDir + File.separator
				+ "full_img.fex";
		File file = new File(filePath);
		uploadTask = new UploadTask(file.length());
		TaskExecutor.execute(uploadTask, new String[] { filePath });
	}

	private class UploadTask extends AsyncTask<String, Long, HttpResult>
			implements ProgressListener {

		private long fileSize;

		public UploadTask(long size) {
			this.fileSize = size;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDownloadProgress(false, R.string.setting_update_uploading_file);
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			if (progressDialog != null) {
				// Bytes sent over file size, for example 2048000 of 4096000 gives 0.5.
				float progress = (float) values[0].longValue() / fileSize;
				progressDialog.setProgress(progress);
			}
		}

		@Override
		protected HttpResult doInBackground(String... params) {
			String path = params[0];
			HttpResult result = HttpUploader.upload(path);
			if (result == null) {
				return null;
			}
			// A non-zero code or empty data counts as failure, and the server message is shown
			// only when it is not empty.
			if (result.getCode() != 0 || TextUtils.isEmpty(result.getData())) {
				if (!TextUtils.isEmpty(result.getMsg())) {
					ToastUtils.show(result.getMsg(), false);
				}
			} else {
				HttpUploader.UploadInfo uploadInfo = JSONObject.parseObject(result.getData(),
						HttpUploader.UploadInfo.class);
			}
			return result;
		}

		@Override
		protected void onPostExecute(HttpResult result) {
			super.onPostExecute(result);
			// The dialog closes on any result, including null.
			dismissProgressDialog();
		}

		@Override
		public void onProgress(long progress) {
			Logger.debug("upload progress = " + progress);
			// publishProgress hands the byte count to onProgressUpdate on the UI thread.
			publishProgress(progress);
		}
	}
}
