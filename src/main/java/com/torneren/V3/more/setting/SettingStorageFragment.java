/*
 * Shows storage use for the connected device's card and for the phone, the app cache size and two
 * device-reported size values, and lets the user clear the cache or ask the device to format its
 * card. updateStorageViews refreshes all of it: updateStorageInfo draws from the sizes held on the
 * shared CCGlobal.device object, the phone bar comes from ListUtils, and loadCacheSize counts the
 * cache off the UI thread. Device replies arrive in handleIOCtrlMsg, which writes into
 * CCGlobal.device and then redraws from it. The cache-clear and format flows share one lazily
 * created loading dialog.
 */
package com.torneren.V3.more.setting;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torneren.V3.R;
import com.torneren.V3.dialog.ConfirmDialog;
import com.torneren.V3.dialog.ConfirmLoadingDialog;
import com.torneren.V3.media.down.DownloadQueue;
import com.torneren.V3.util.FileNameUtil;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TornerenSettingItemView;
import com.torneren.V3.widget.ToastUtils;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;

public class SettingStorageFragment extends BaseSettingFragment {

	private static final String TAG = "SettingStorageFragment";

	private TextView sdStorageText, phoneStorageText;
	private ProgressBar sdStorageProgress, phoneStorageProgress;

	/**
	 * Shows CCGlobal.device.getWarnSize() formatted, or "0MB" when disconnected or after
	 * resetDeviceStorage.
	 */
	private TornerenSettingItemView warnFileSize;

	/**
	 * Shows CCGlobal.device.getWonSize() formatted, reset the same way as warnFileSize.
	 */
	private TornerenSettingItemView wonFileSize;

	private ConfirmDialog confirmDialog;

	private ConfirmLoadingDialog loadingDialog;

	private TornerenSettingItemView cacheItemView;

	/**
	 * Kept so a new count can cancel one that is still running before replacing it.
	 */
	private CacheSizeTask cacheSizeTask;

	private ClearCacheTask clearCacheTask;

	/**
	 * Set in onActivityCreated, so the format confirm and its click handler rely on that having
	 * run.
	 */
	private DownloadQueue downloadQueue;

	public static SettingStorageFragment newInstance() {
		return new SettingStorageFragment();
	}

	public SettingStorageFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_setting_storage,
				container, false);
		TornerenHeadView headView = ViewUtils.findView(rootView,
				R.id.head_view);
		headView.setLeftClickListener(this);

		sdStorageText = ViewUtils.findView(rootView,
				R.id.sd_storage_text);
		sdStorageProgress = ViewUtils.findView(
				rootView, R.id.sd_storage_progressBar);

		phoneStorageText = ViewUtils.findView(
				rootView, R.id.phone_storage_text);
		phoneStorageProgress = ViewUtils.findView(
				rootView, R.id.phone_storage_progressBar);

		// The maximum is the phone total divided by 1024, and updateStorageViews divides the used
		// size by the same 1024, so the bar keeps the used-to-total ratio while fitting in an int.
		phoneStorageProgress
				.setMax((int) (ListUtils.getTotalSize() / 1024));

		ViewUtils.setClickListener(rootView,
				R.id.setting_storage_format_item, this);

		warnFileSize = ViewUtils.findView(
				rootView, R.id.warn_file_size);

		wonFileSize = ViewUtils.findView(
				rootView, R.id.won_file_size);

		cacheItemView = ViewUtils.findView(rootView,
				R.id.cache_item_view);
		cacheItemView.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.downloadQueue = DownloadQueue.getInstance();
	}

	@Override
	protected void updateStorageViews() {
		// Passing true makes a disconnected device show zero placeholders instead of keeping stale
		// card values.
		updateStorageInfo(true);
		phoneStorageText.setText(getString(
				R.string.setting_storage_phone_total,
				ListUtils.formatUsedSize(getContext()),
				ListUtils.formatTotalSize(getContext())));
		phoneStorageProgress
				.setProgress((int) (ListUtils.getUsedSize() / 1024));
		loadCacheSize();
	}

	/**
	 * 更新存储相关的UI
	 */
	private void updateStorageInfo(boolean update) {
		// With no device, update true writes "0GB"/"0MB" placeholders; update false, used by
		// device replies, leaves what is already shown.
		if (CCGlobal.isDeviceConnect()) {
			long totalSize = CCGlobal.device.getTotal();
			long remainSize = CCGlobal.device.getRemain();
			long warnSize = CCGlobal.device.getWarnSize();
			long wonSize = CCGlobal.device.getWonSize();
			sdStorageText
					.setText(getString(
							R.string.setting_storage_sd_total,
							FileNameUtil
									.formatStorageSize(totalSize - remainSize),
							FileNameUtil.formatStorageSize(totalSize)));
			// Used space is total minus remain; for example total 32000 and remain 8000 give
			// progress 24000 of 32000, a bar three quarters full.
			sdStorageProgress.setMax((int) totalSize);
			sdStorageProgress
					.setProgress((int) (totalSize - remainSize));
			warnFileSize.setSettingItemValue(FileNameUtil
					.formatStorageSize(warnSize));
			wonFileSize.setSettingItemValue(FileNameUtil
					.formatStorageSize(wonSize));
		} else if (update) {
			sdStorageText
					.setText(getString(
							R.string.setting_storage_sd_total,
							"0GB", "0GB"));
			sdStorageProgress.setMax(100);
			sdStorageProgress.setProgress(0);
			warnFileSize.setSettingItemValue("0MB");
			wonFileSize.setSettingItemValue("0MB");
		}
	}

	/**
	 * 获取缓存的大小
	 */
	private void loadCacheSize() {
		cancelTask(cacheSizeTask);
		cacheSizeTask = new CacheSizeTask();
		TaskExecutor.execute(cacheSizeTask);
	}

	/**
	 * Only a task in the RUNNING state is cancelled; null or already finished tasks are simply
	 * replaced by the caller.
	 */
	private void cancelTask(AsyncTask<?, ?, ?> task) {
		if (task != null
				&& task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
	}

	private void startClearCache() {
		cancelTask(clearCacheTask);
		clearCacheTask = new ClearCacheTask();
		TaskExecutor.execute(clearCacheTask);
	}

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.head_left_button:
			goBack(0);
			break;
		// Clearing starts at once, with no confirmation dialog.
		case R.id.cache_item_view:
			startClearCache();
			break;
		case R.id.setting_storage_format_item:

			// The confirm dialog only opens when CCGlobal.checkDeviceStatus() passes.
			if (CCGlobal.checkDeviceStatus()) {
				showFormatConfirm();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 格式化SD卡确认，正在下载时提示不同的内容
	 */
	private void showFormatConfirm() {
		if (confirmDialog == null) {
			confirmDialog = new ConfirmDialog(getActivity());
		}
		// This value only picks the message; the confirm handler checks the queue again because
		// downloads may start or stop while the dialog is open.
		final boolean isDownloading = downloadQueue.isDownloading();
		confirmDialog.show();
		confirmDialog.setMessage(
				isDownloading ? R.string.setting_sure_format_by_downloading
						: R.string.setting_sure_format_card);
		confirmDialog.setOnConfirmClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				if (downloadQueue.isDownloading()) {
					downloadQueue.stopDownload();
				}
				// The non-cancelable loading dialog stays up until a reply of type 40992 reaches
				// handleIOCtrlMsg.
				showLoadingDialog(R.string.formating_device);
				CCGlobal.sendIOCtrlMsgToDevs(40991, 1L);
			}
		});
		confirmDialog.setOnCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
	}

	private void showLoadingDialog(int msgId) {
		if (loadingDialog == null) {
			loadingDialog = new ConfirmLoadingDialog(getActivity());
		}
		// Back cannot close it, so only dismissLoadingDialog ends it.
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		loadingDialog.setMessage(msgId);
	}

	private void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void handleIOCtrlMsg(IOCtrlReturnMsg msg) {
		int ioType = msg.getIOCTRLType();
		// Replies are dropped while the fragment is detached or no device object exists, so a
		// waiting loading dialog stays open.
		if (isAttached && CCGlobal.device != null) {
			switch (ioType) {
			case 41069:
				UNIOCtrlDefs.AW_cdr_cmd_resp tfCardState = new UNIOCtrlDefs.AW_cdr_cmd_resp(
						msg.getData());
				// Any value other than 1 zeroes total and remain, and the redraw then shows an
				// empty card.
				if (tfCardState.value != 1) {
					CCGlobal.device.setRemain(0L);
					CCGlobal.device.setTotal(0L);
					updateStorageInfo(false);
				}
				break;
			case 41003:
				UNIOCtrlDefs.AW_cdr_tf_capacity tfCapacityMsg = new UNIOCtrlDefs.AW_cdr_tf_capacity(
						msg.getData());
				// The parsed capacity goes to CCGlobal.saveTFCardStates, and the redraw reads the
				// result back from CCGlobal.device.
				CCGlobal.saveTFCardStates(tfCapacityMsg);
				updateStorageInfo(false);
				break;
			case 40992:
				UNIOCtrlDefs.AW_cdr_cmd_resp formatResp = new UNIOCtrlDefs.AW_cdr_cmd_resp(
						msg.getData());
				// The loading dialog closes whatever the reply value, but local sizes are only
				// reset when the value is 0.
				dismissLoadingDialog();
				if (formatResp.value == 0) {
					resetDeviceStorage();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 本地存储信息和设备保持一致
	 */
	private void resetDeviceStorage() {
		// Setting remain equal to total makes the used space, total minus remain, come out as
		// zero.
		CCGlobal.device.setRemain(CCGlobal.device
				.getTotal());
		CCGlobal.device.setWarnSize(0L);
		CCGlobal.device.setWonSize(0L);
		updateStorageInfo(false);
	}

	@Override
	protected String getLogTag() {
		return TAG;
	}

	@Override
	protected void onHandleMessage(Message msg) {
	}

	/**
	 * Reads the cache size in the background; an empty or null result leaves the previously shown
	 * value untouched.
	 */
	private class CacheSizeTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			boolean isDownloading = DownloadQueue.getInstance()
					.isDownloading();
			return LoginSettings.getCacheSize(isDownloading);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!StringUtils.isEmpty(result)) {
				if (cacheItemView != null) {
					cacheItemView.setSettingItemValue(result);
				}
			}
		}
	}

	/**
	 * Shows the loading dialog before clearing, then recounts the cache, closes the dialog and
	 * shows a success toast on the UI thread.
	 */
	private class ClearCacheTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog(R.string.setting_storage_clear_cache);
		}

		@Override
		protected Void doInBackground(Void... params) {
			boolean isDownloading = DownloadQueue.getInstance()
					.isDownloading();
			LoginSettings.clearCache(isDownloading);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Recounting after the clear makes the item show the new, smaller size.
			loadCacheSize();
			dismissLoadingDialog();
			ToastUtils.show(R.string.setting_storage_clear_cache_success,
					true);
		}
	}
}
