/*
 * Shows the result of an acceleration run: the passed total time in a stopwatch view, the image at
 * the shared snapshot path, and a chart of speed and vertical G-sensor data. Chart data comes from
 * a detail file downloaded from the device host at the passed path when the load type is 0, and
 * from local storage for any other type. Download results come back through downloadRtn and reach
 * drawChart only as handler messages. The upload button may ask to switch Wi-Fi, then polls
 * connectivity once a second for a bounded number of tries before DetailLoadTask runs. A
 * successful load clears the stored time and opens the detail screen.
 */
package com.torneren.V3.more.accelerate;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.AppNetworkManager;
import com.torneren.V3.AppPathConfig;
import com.torneren.V3.DeviceSettings;
import com.torneren.V3.R;
import com.torneren.V3.dialog.ConfirmDialog;
import com.torneren.V3.dialog.ConfirmLoadingDialog;
import com.torneren.V3.model.GSensorEntity;
import com.torneren.V3.more.accelerate.util.AccelerateDataUtil;
import com.torneren.V3.more.accelerate.util.AccelerateDetailLoader;
import com.torneren.V3.more.accelerate.util.AccelerateDetailParseUtil;
import com.torneren.V3.user.CarListActivity;
import com.torneren.V3.user.account.UserSession;
import com.torneren.V3.util.FileNameUtil;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.NetworkUtils;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.DownloadExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.torneren.V3.widget.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meltelin.un.tool.download.UNDLFile;
import com.meltelin.un.tool.download.UNDLRunnable;
import com.meltelin.un.tool.download.UNDLRunnableListener;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 百公里加速报告界面
 */
public class AccelerateResultActivity extends TornerenBaseActivity implements View.OnClickListener, UNDLRunnableListener {

	/** 数据加载完成 */
	private static final int MSG_DATA_READY = 100;
	/** 加载失败 */
	private static final int MSG_LOADING_DONE = 101;
	/** 检查网络 */
	private static final int MSG_WIFI_CHECK = 102;
	/** 最大检查WIFI切换网络次数 */
	private static final int MAX_WIFI_RETRY = 15;

	/** 百公里总时间 */
	public static final String EXTRA_TOTAL_TIME = "AccelerateResultActivity.acc.total.time";
	/** 文件路径 */
	public static final String EXTRA_FILE_PATH = "AccelerateResultActivity.acc.file.path";
	/** 数据来源类型：网络或本地SD卡 */
	public static final String EXTRA_LOAD_TYPE = "AccelerateResultActivity.acc.load.type";
	/** 用于显示图形的容器 */
	private FrameLayout chartContainer;
	/** 秒表 */
	private ShowTimeRoundView timeView;
	/** 页面主内容 */
	private View contentLayout;

	/**
	 * Shown until the chart is drawn, and switched to its error state when data is missing or
	 * unreadable.
	 */
	private TornerenLoadingLayout loadingLayout;
	/** WIFI操作对象 */
	private AppNetworkManager wifiManager;
	/** 提示框：需要网络连接和WIFI切换提示 */
	private ConfirmDialog netDialog;
	/** 切换到网络 */
	private ConfirmLoadingDialog loadingDialog;
	/** 用于检查WIFI切连网络的循环次数 */
	private int wifiRetryCount = 0;

	/**
	 * Sizes views from the screen width: a 1080-pixel screen gives a 720 x 720 stopwatch and a
	 * 1080 x 607 snapshot view.
	 */
	private void initViews() {
		/* 顶部标题区 */
		TornerenHeadView head_view = ViewUtils.findView(this, R.id.head_view);
		// Both header buttons go to onClick: the left one closes the screen and the right one
		// uploads.
		head_view.setLeftClickListener(this);
		head_view.setRightClickListener(this);

		chartContainer = ViewUtils.findView(this, R.id.acc_chart_view);
		timeView = ViewUtils.findView(this, R.id.acc_time_view);
		contentLayout = ViewUtils.findView(this, R.id.content_layout);
		loadingLayout = ViewUtils.findView(this, R.id.loading_layout);
		int witdh = ScreenUtils.getScreenWidth(this);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) timeView.getLayoutParams();
		layoutParams.width = layoutParams.height = witdh * 2 / 3;

		timeView.setLayoutParams(layoutParams);
		ImageView shotCutView = ViewUtils.findView(this, R.id.acc_shot_cut_view);
		layoutParams = (RelativeLayout.LayoutParams) shotCutView.getLayoutParams();
		layoutParams.width = witdh;
		layoutParams.height = witdh * 9 / 16;
		shotCutView.setLayoutParams(layoutParams);//设置显示截图的View大小

		// The image comes from the fixed SHOT_CUT_PATH, not from an intent extra.
		String url = "file:///" + AppPathConfig.SHOT_CUT_PATH;
		ImageLoader.getInstance().displayImage(url, shotCutView); // 加载视频截图

		wifiManager = AppNetworkManager.getInstance();
	}

	/**
	 * 处理数据来源，初始化显示
	 */
	private void loadData() {
		Intent intent = getIntent();
		// A missing extra gives 0, which is shown as the formatted zero time.
		long totalTime = intent.getLongExtra(EXTRA_TOTAL_TIME, 0);
		timeView.setTimeValue(getString(R.string.accelerate_time_unit_en, FileNameUtil.formatTime(totalTime, 2)));

		// A missing load type gives 0, the download branch.
		int type = intent.getIntExtra(EXTRA_LOAD_TYPE, 0);
		if (type == 0) {
			String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
			if (!StringUtils.isEmpty(filePath)) {
				// Device host plus the passed path is downloaded into DETAIL_FILE under
				// KM_ACC_DIR.
				String url = CCGlobal.getDeviceHost() + filePath;
				downloadDetail(url);
			} else {
				// With no path there is nothing to download, so the screen closes with a
				// parse-error toast.
				finish();
				ToastUtils.show(R.string.accelerate_parse_error, false);
			}
		} else {
			try {
				// Other load types read the stored detail file directly, with no download.
				List<GSensorEntity> list = AccelerateDataUtil.readDetailData();
				drawChart(list);
			} catch (IOException e) {
				finish();
				ToastUtils.show(R.string.accelerate_parse_error, false);
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case MSG_DATA_READY:
			@SuppressWarnings("unchecked")
			List<GSensorEntity> list = (List<GSensorEntity>) msg.obj;
			drawChart(list);
			break;
		case MSG_LOADING_DONE:
			loadingLayout.showError();
			break;

		case MSG_WIFI_CHECK:
			// Each failed check re-posts itself after one second. Counting the first check one
			// second after the switch, checks run at 1 to 16 seconds; the 16th finds the count at
			// 15 and gives up.
			if (NetworkUtils.isNetworkAvailable(this)) {
				// The count is reset so a later attempt starts from zero again.
				wifiRetryCount = 0;
				startUpdate();
			} else if (wifiRetryCount < MAX_WIFI_RETRY) {
				wifiRetryCount++;
				handler.sendEmptyMessageDelayed(MSG_WIFI_CHECK, 1000);
			} else {
				wifiRetryCount = 0;
				// The switching dialog is closed only when it exists; the failure toast is shown
				// either way.
				if (loadingDialog != null)
					loadingDialog.dismiss();
				ToastUtils.show(R.string.wifi_change_to_net_fail, false);
			}
			break;
		default:
			break;
		}
	}

	private void downloadDetail(String url) {
		/* 删除旧的详情文件 */
		deleteCachedFile(AccelerateDataUtil.DETAIL_FILE);
		// Downloads into the same directory and name that deleteCachedFile cleared just before.
		UNDLFile file = new UNDLFile(AccelerateDataUtil.DETAIL_FILE, url,
				CCGlobal.KM_ACC_DIR);
		// This activity gets the download result through downloadRtn.
		UNDLRunnable runnable = new UNDLRunnable(file, this);
		DownloadExecutor.execute(runnable);
	}

	/**
	 * Views are never changed here; results reach onHandleMessage as MSG_DATA_READY or
	 * MSG_LOADING_DONE.
	 */
	@Override
	public void downloadRtn(int retType, UNDLRunnable task) {
		switch (retType) {
		// DL_DONE reads the downloaded detail and passes it to onHandleMessage to draw (an unreadable
		// file shows the error view). DL_FAILED
		// and DL_CANCELLED remove the partial "_DLTMP" file and show the error view. Other codes are
		// ignored.
		case UNDLRunnable.DL_DONE:

			try {
				// The file is parsed here, before posting, so only the finished list goes through
				// the handler.
				List<GSensorEntity> list = AccelerateDataUtil.readDetailData();
				Message message = handler.obtainMessage();
				message.what = MSG_DATA_READY;
				message.obj = list;
				message.sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(MSG_LOADING_DONE);
			}

			break;
		case UNDLRunnable.DL_FAILED:
		case UNDLRunnable.DL_CANCELLED:
			deleteCachedFile(AccelerateDataUtil.DETAIL_FILE + "_DLTMP");
			handler.sendEmptyMessage(MSG_LOADING_DONE);
			break;
		default:
			break;
		}

	}

	/**
	 * Builds the path inside KM_ACC_DIR and deletes the file only if it exists; a failed delete is
	 * ignored.
	 */
	private void deleteCachedFile(String fileName) {
		String dir = CCGlobal.KM_ACC_DIR;
		String path = FileNameUtil.buildPath(dir, fileName);
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 数据处理，画图
	 */
	private void drawChart(List<GSensorEntity> list) {
		// A null or empty list shows the error view instead of a chart.
		if (ListUtils.isEmpty(list)) {
			loadingLayout.showError();
			return;
		}

		XYMultipleSeriesRenderer renderer = AccelerateDataUtil.createChartRenderer();
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		XYSeries speedSeries = new XYSeries("speed");
		// Scale index 1 puts the G-sensor series on achartengine's second y axis, apart from
		// speed.
		XYSeries gSensorSeries = new XYSeries("Gsensor", 1);

		// The loop breaks at the first speed above 100, so every later entry of either type is
		// dropped.
		dataLoop: for (GSensorEntity entity : list) {
			if (entity == null) {
				continue;
			}
			// Time goes from milliseconds to seconds: "2500" plots at 2.5, and an unparsable time
			// uses 0.
			double time = ListUtils.parseDouble(entity.getTime(), 0) / 1000d;
			// Type 0 carries speed in vss and type 1 the G-sensor z value; other types are
			// skipped.
			switch (entity.getType()) {
			case 0:
				double value = ListUtils.parseDouble(entity.getVss(), 0);
				if (value > 100)// 速度超过100后不再绘制
					break dataLoop;
				speedSeries.add(time, value);
				break;
			case 1:
				// Dividing z by -9.8 gives g with the sign flipped, so a z of -4.9 plots as 0.5.
				gSensorSeries.add(time, ListUtils.parseDouble(entity.getZ(), 0) / -9.8d);
				break;
			default:
				break;
			}

		}

		// Series renderers are matched by index, so speed must be added first to get yellow and
		// the G-sensor second to get green.
		dataset.addSeries(speedSeries);
		dataset.addSeries(gSensorSeries);

		XYSeriesRenderer speedRenderer = new XYSeriesRenderer();
		speedRenderer.setColor(Color.YELLOW);
		speedRenderer.setLineWidth(3);
		renderer.addSeriesRenderer(speedRenderer);
		XYSeriesRenderer gSensorRenderer = new XYSeriesRenderer();
		gSensorRenderer.setColor(Color.GREEN);
		gSensorRenderer.setLineWidth(3);
		renderer.addSeriesRenderer(gSensorRenderer);
		/* 显示主页面 */
		contentLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		// 0.3f sets the smoothness of the cubic line curve.
		GraphicalView chartView = ChartFactory.getCubeLineChartView(this, dataset, renderer, 0.3f);
		// The chart height equals the screen width, which gives a square area at full width.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				ScreenUtils.getScreenWidth(this));
		chartContainer.addView(chartView, params);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_accelerate_result);

		// initViews must run first, since loadData uses timeView and loadingLayout.
		initViews();

		loadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left_button:
			finish();
			break;
		case R.id.head_right_tv:// 立即上传

			// In AP mode the user is asked before switching networks; otherwise the upload starts
			// at once.
			if (CCGlobal.isWifiApMode()) {
				showNoNetDialog();
			} else {
				startUpdate();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 用于提醒用户切换WIFI，已更新排行榜。<br>
	 * 当前网络不可以，监控为WIFI模式，需要手机修改
	 */
	private void showNoNetDialog() {
		// The dialog is built once and reused, and its listeners are set again on every show.
		if (netDialog == null) {
			netDialog = new ConfirmDialog(this);
		}
		netDialog.show();
		netDialog.setCancelable(true);
		netDialog.setMessage(R.string.file_share_netwrok_unavailable);
		netDialog.setOnConfirmClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				netDialog.dismiss();
				// The confirm button closes the dialog and then starts the network switch.
				retryWifi();
			}
		});

		netDialog.setOnCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				netDialog.dismiss();
			}
		});
	}

	/**
	 * 切换网络并检查，网络可用后开始更新排行
	 */
	private void retryWifi() {
		// Rechecks the mode: outside AP mode there is nothing to switch, so the upload starts
		// directly.
		if (CCGlobal.isWifiApMode()) {
			wifiManager.switchToNetwork();
			showLoadingDialog();
			// The first connectivity check runs one second after the switch request; later ones
			// are re-posted by MSG_WIFI_CHECK.
			handler.sendEmptyMessageDelayed(MSG_WIFI_CHECK, 1000);
		} else {
			startUpdate();
		}
	}

	/**
	 * 切换网络loading对话框
	 */
	private void showLoadingDialog() {
		// Shared with startUpdate, which reuses the same dialog with another message.
		if (loadingDialog == null) {
			loadingDialog = new ConfirmLoadingDialog(this);
		}
		loadingDialog.show();
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setMessage(R.string.wifi_change_device_to_net);
	}

	/**
	 * 检查登录状态以及车型信息
	 * 
	 * @return true：可以更新排行榜
	 */
	private boolean checkUserCar() {
		// When not logged in, this returns false with no message.
		if (!UserSession.isLogin(this))
			return false;

		// Without a car, the user is sent to CarListActivity with type 1 and no upload starts.
		if (UserSession.getCar(this) == null) {
			ToastUtils.show(R.string.accelerate_user_no_car, false);
			Intent intent = new Intent(this, CarListActivity.class);
			// Type 1 is the value this screen passes to CarListActivity.
			intent.putExtra("type", 1);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(intent);
			return false;
		}
		return true;
	}

	/** 开始更新排行 */
	private void startUpdate() {
		/* 检查登录信息，以及车辆信息 */
		if (checkUserCar()) {
			// Reuses the Wi-Fi dialog when it exists and replaces its message with the upload
			// text.
			if (loadingDialog == null) {
				loadingDialog = new ConfirmLoadingDialog(this);
			}
			loadingDialog.show();
			loadingDialog.setMessage(R.string.accelerate_file_updateing);
			/* 开始获取排行信息 */
			TaskExecutor.execute(new DetailLoadTask(), new Void[0]);
		} else if (loadingDialog != null) {
			// When the checks fail, a dialog left from the Wi-Fi switch is closed.
			loadingDialog.dismiss();
		}
	}

	/**
	 * Runs AccelerateDetailLoader.load in the background; onPostExecute then handles the returned
	 * entity on the main thread.
	 */
	private class DetailLoadTask extends AsyncTask<Void, Void, AccelerateDetailParseUtil.AccDetailEntity> {

		@Override
		protected AccelerateDetailParseUtil.AccDetailEntity doInBackground(Void... params) {
			return AccelerateDetailLoader.load();
		}

		@Override
		protected void onPostExecute(AccelerateDetailParseUtil.AccDetailEntity result) {
			super.onPostExecute(result);
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.dismiss();
			// A null result shows a toast only when CCGlobal.isOffLineMode is set; otherwise the
			// screen stays open with no message.
			if (result != null) {
				// Clears the acceleration time the recorder screen saved, once the load has
				// succeeded.
				DeviceSettings.saveAccelerateTime(AccelerateResultActivity.this, 0L);

				Intent intent = new Intent(AccelerateResultActivity.this, AccelerateDetailActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				intent.putExtra(AccelerateDetailActivity.TAG_DATA, result);
				startActivity(intent);
				// Closes this screen so that back does not return to the result after the detail
				// screen opens.
				AccelerateResultActivity.this.finish();
			} else if (CCGlobal.isOffLineMode)
				ToastUtils.show(R.string.accelerate_file_update_fial, false);

		}
	}
}
