/*
 * Shows the device's live video either as a timed acceleration run or as a plain full-screen rear
 * view, chosen by the boolean start extra. Device messages arrive in onIOCtrlReturn and become UI
 * work. OBD watermark frames update the speed and rotation views and start a 100 ms timer chain on
 * the shared handler. A comma-separated command stops that timer, takes the device's elapsed time
 * and file path, and asks the video helper for a snapshot. The snapshot callback posts the bitmap
 * back through the handler, where the snapshot layout is saved and the result screen is opened.
 * finish is overridden so that closing always ends in stopAndExit, which stops the device and the
 * stream.
 */
package com.torneren.V3.more.accelerate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.AppPathConfig;
import com.torneren.V3.DeviceSettings;
import com.torneren.V3.R;
import com.torneren.V3.model.GSensorEntity;
import com.torneren.V3.model.OBDWatermarkEntity;
import com.torneren.V3.more.accelerate.util.AccelerateDataUtil;
import com.torneren.V3.obd.OBDSensorView;
import com.torneren.V3.recorder.DigitalProbeView;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.FileNameUtil;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenLoadingLayout;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;
import com.meltelin.un.tool.video.UNVideoViewHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 百公里加速过程界面
 */
public class AccelerateRecorderActivity extends TornerenBaseActivity implements UNVideoViewHelper.UNVideoViewListener {

	/** MSG_VIDEO_SHOW：开始显示视频（视图显示以后开始显示） */
	private static final int MSG_VIDEO_SHOW = 100;
	/** MSG_TIMER：百公里加速计时消息 */
	private static final int MSG_TIMER = 101;
	/** MSG_SHOT_CUT：保存截图消息 */
	private static final int MSG_SHOT_CUT = 102;

	/** 启动类型：是否是百公里加速模式（否则是监控模式） */
	public static final String EXTRA_START_TYPE = "AccelerateRecorderActivity.start.type";

	/**
	 * Created in onCreate over videoLayout. It receives the stream started in onResume and
	 * supplies the bitmap read in videoViewShotCutEnd.
	 */
	private UNVideoViewHelper videoHelper;

	private RelativeLayout videoLayout;

	/**
	 * Shown while waiting for the first frame and hidden at MSG_VIDEO_SHOW. It is shown again
	 * while the snapshot is taken after command 1.
	 */
	private TornerenLoadingLayout loadingLayout;

	/**
	 * Stays hidden in rear-view mode and appears only when acceleration-mode video starts.
	 */
	private DigitalProbeView rotateSpeedView;

	private OBDSensorView sensorView;

	/**
	 * Holds the speed and time texts; made visible only in acceleration mode.
	 */
	private View topLayout;
	/** 时速 */
	private TextView speedText;
	/** 加速时间 */
	private TextView timeText;
	/** 视频画面截图 */
	private ImageView shotCutView;

	/**
	 * Gets the same layout params as the video box, so the saved image has the video's size and
	 * position.
	 */
	private View shotCutLayout;

	/**
	 * One builder shared by showSpeed and showTime; each call clears it before building its own
	 * text.
	 */
	private SpannableStringBuilder textBuilder;

	/**
	 * False selects rear-view mode, in which the timer, command, watermark and G-sensor branches
	 * do nothing.
	 */
	private boolean accelerateMode;
	/** 错误号 */
	private int errorCode = 0;

	/**
	 * Milliseconds counted by the timer chain in steps of 100. Command 1 replaces it with the
	 * device's value before it is saved and passed to the result screen.
	 */
	private long elapsedTime = 0;

	/**
	 * Set by command 1. Once it is non-null, handleWatermark no longer restarts the timer.
	 */
	private String filePath;
	/** OBD水印数据 */
	private OBDWatermarkEntity watermarkEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_accelerate_recorder);

		videoLayout = ViewUtils.findView(this, R.id.video_parentview);
		int width = ScreenUtils.getScreenWidth(this);
		int height = ScreenUtils.getScreenHeight(this);
		RelativeLayout.LayoutParams params;
		// A missing extra gives false, so such an intent opens rear-view mode.
		accelerateMode = getIntent().getBooleanExtra(EXTRA_START_TYPE, false);
		if (accelerateMode) {
			boolean isHScreen = (float) width / height > 16f / 9;
			int pWidth, pHeight;
			// Keeps the video box at 16:9, filling the height when the screen is wider than 16:9
			// and the width otherwise. A 1080-pixel width gives 1080 x 607 after integer division.
			pWidth = isHScreen ? height * 16 / 9 : width;
			pHeight = isHScreen ? height : width * 9 / 16;
			params = new RelativeLayout.LayoutParams(pWidth, pHeight);
		} else {// 车后监控
			params = new RelativeLayout.LayoutParams(width, height);
		}
		// Centring matters when the 16:9 box is smaller than the screen in one dimension.
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoLayout.setLayoutParams(params);

		videoHelper = new UNVideoViewHelper(this, videoLayout, false);
		videoHelper.setVideoViewListener(this);
		videoHelper.setVideoViewShow(false);

		shotCutView = ViewUtils.findView(this, R.id.video_shotcut_view);

		shotCutLayout = ViewUtils.findView(this, R.id.shot_cut_layout);
		// Shares params with videoLayout so the snapshot overlay lines up with the video.
		shotCutLayout.setLayoutParams(params);

		loadingLayout = ViewUtils.findView(this, R.id.loading_layout);
		loadingLayout.showLoading();

		topLayout = ViewUtils.findView(this, R.id.top_layout);

		speedText = ViewUtils.findView(this, R.id.accelerate_speed);
		timeText = ViewUtils.findView(this, R.id.accelerate_time);

		rotateSpeedView = ViewUtils.findView(this, R.id.rotate_speed_view);

		sensorView = ViewUtils.findView(this, R.id.sensor_view);

		textBuilder = new SpannableStringBuilder();
	}

	@Override
	protected void onResume() {
		super.onResume();
		/* 启动视频播放接口 */
		UNTool.getInstance().sendStartVideoStream(videoHelper, CCGlobal.deviceSid);
		/* 设置屏幕旋转 */
		UNTool.getInstance().sendVideoRotation(DeviceSettings.isVideoRotated(this) ? 4 : 0);
	}

	@Override
	protected void onBackAction() {
		super.onBackAction();
		stopAndExit();
	}

	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case MSG_VIDEO_SHOW:
			loadingLayout.setVisibility(View.GONE);
			if (accelerateMode) {
				CCGlobal.sendIOCtrlMsgToDevs(41074, 3L);
				topLayout.setVisibility(View.VISIBLE);
				rotateSpeedView.setVisibility(View.VISIBLE);
				sensorView.setVisibility(View.VISIBLE);
				// Resets both readouts to zero before any device data arrives.
				showTime(0);
				showSpeed(0);
			} else {
				ViewUtils.setVisibility(this, R.id.car_back_view, View.VISIBLE);
			}
			break;
		case MSG_TIMER:
			if (accelerateMode) {
				// Each tick adds the same 100 ms it waits before re-posting, so 25 ticks show 2500
				// ms.
				elapsedTime += 100;
				showTime(elapsedTime);
				// The chain keeps re-posting itself until command 1 or onDestroy removes
				// MSG_TIMER.
				handler.sendEmptyMessageDelayed(MSG_TIMER, 100);
			}
			break;

		case MSG_SHOT_CUT:
			if (accelerateMode) {
				// A null bitmap leaves the image unset, but the layout is still saved and the
				// result screen still opens.
				Bitmap bit = (Bitmap) msg.obj;
				if (bit != null) {
					shotCutView.setImageBitmap(bit);
				}
				AccelerateDataUtil.saveViewImage(shotCutLayout);
				openResult();
			}
			break;

		default:
			break;
		}
	}

	private void stopAndExit() {
		if (accelerateMode) {
			// Pairs with the message of the same type sent at MSG_VIDEO_SHOW with another value.
			CCGlobal.sendIOCtrlMsgToDevs(41074, 0L);
		}
		if (videoHelper != null)
			videoHelper.setVideoViewShow(false);
		UNTool.getInstance().sendStopVideoStream(CCGlobal.deviceSid);
		// Calls super.finish because the overridden finish calls this method, and the two would
		// otherwise call each other without end.
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes a pending tick so the timer chain cannot outlive the activity.
		handler.removeMessages(MSG_TIMER);
	}

	@Override
	public void onIOCtrlReturn(IOCtrlReturnMsg ioCtrlMsg) {
		if (ioCtrlMsg == null)
			return;
		switch (ioCtrlMsg.getIOCTRLType()) {
		case UNIOCtrlDefs.IOTYPE_OFF_LINE:
		// This type is handled the same way as the offline notice.
		case 8196:
			finish();
			break;

		case 41072:
			finish();
			break;

		case 41075:
			if (accelerateMode)
				try {
					// The payload is decoded as UTF-8 text and split into comma-separated fields
					// by handleCommand.
					String cmd = new String(ioCtrlMsg.getData(), "UTF-8");

					handleCommand(cmd);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			break;

		case 41076:
			if (accelerateMode)
				try {
					String obdstr = new String(ioCtrlMsg.getData(), "UTF-8");

					// The payload is a JSON array; a parse failure is caught and that frame is
					// dropped.
					handleWatermark(JSONObject.parseArray(obdstr, OBDWatermarkEntity.CDRObdObject.class));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			break;
		case 41083:// G-Sensor 数据
			if (accelerateMode)
				try {
					String gjson = new String(ioCtrlMsg.getData(), "UTF-8");
					GSensorEntity entity = JSON.parseObject(gjson, GSensorEntity.class);
					showGSensor(entity);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			break;
		case 41082:// 百公里加速指令响应
			// Only a value of 0 in rear-view mode acts: it hides the rear view and closes. Other
			// values, and acceleration mode, are ignored.
			UNIOCtrlDefs.AW_cdr_cmd_resp cResp = new UNIOCtrlDefs.AW_cdr_cmd_resp(ioCtrlMsg.getData());
			if (cResp.value == 0) {
				if (!accelerateMode) {
					ViewUtils.setVisibility(this, R.id.car_back_view, View.GONE);
					stopAndExit();
				}
			}
			break;
		}
	}

	@Override
	public void finish() {
		// A result intent is set only for a negative code from command -1; otherwise no result is
		// set here.
		if (errorCode < 0) {
			Intent data = new Intent();
			data.putExtra("errorcode", errorCode);
			setResult(RESULT_OK, data);
		}
		stopAndExit();
	}

	/**
	 * Commands have the form "code,arg[,path]". 0 resets the readouts, 1 ends the run and -1
	 * stores an error and closes. For example, "1,6520,a" stops the timer, sets elapsedTime to
	 * 6520 and filePath to "a", and requests a snapshot.
	 */
	private void handleCommand(String cmd) {
		if (StringUtils.isEmpty(cmd))
			return;
		String[] split = cmd.split(",");
		if (split.length < 2)
			return;
		switch (ListUtils.parseInt(split[0])) {
		case 0:
			showTime(0);
			showSpeed(0);
			break;
		case 1:
			// The timer is removed before the field check, so even a short command stops the
			// counting.
			handler.removeMessages(MSG_TIMER);

			// Command 1 without a path field closes the screen without opening a result.
			if (split.length < 3) {
				finish();
				return;
			}

			elapsedTime = ListUtils.parseLong(split[1]);
			filePath = split[2];

			showTime(elapsedTime);
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.showLoading();
			if (videoHelper != null)
				videoHelper.goShotCut();

			// Removes any earlier file at the snapshot path, which the result screen loads its
			// image from.
			File cache = new File(AppPathConfig.SHOT_CUT_PATH);
			if (cache.exists()) {
				cache.delete();
			}
			break;

		case -1:
			// Stored before finish so that finish can put it into the result intent.
			errorCode = ListUtils.parseInt(split[1]);
			finish();
			break;

		default:
			break;
		}
	}

	private void showSpeed(int speed) {
		// 0km/h
		textBuilder.clear();
		String speedStr = getString(R.string.accelerate_speed_unit, speed);
		textBuilder.append(speedStr);
		// The last four characters, the unit part of the formatted string, are drawn at half size.
		textBuilder.setSpan(new RelativeSizeSpan(0.5f), speedStr.length() - 4, speedStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		speedText.setText(textBuilder);
	}

	private void showTime(long time) {
		textBuilder.clear();
		// Formats the milliseconds with FileNameUtil.formatTime and halves only the final
		// character.
		String timeStr = getString(R.string.accelerate_time_unit, FileNameUtil.formatTime(time, 2));
		textBuilder.append(timeStr);
		textBuilder.setSpan(new RelativeSizeSpan(0.5f), timeStr.length() - 1, timeStr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		timeText.setText(textBuilder);
	}

	/**
	 * G-Sensor 数据采集
	 */
	private void showGSensor(GSensorEntity entity) {
		if (entity == null)
			return;
		// The sensor view takes dx as its first value and dz as its second.
		float accx = ListUtils.parseFloat(entity.getDx());
		float accy = ListUtils.parseFloat(entity.getDz());

		sensorView.setSensorValue(accx, accy);
	}

	private void handleWatermark(List<OBDWatermarkEntity.CDRObdObject> obdObjects) {
		// Created once and reused, so createOBDEntity fills the same object on every frame.
		if (watermarkEntity == null)
			watermarkEntity = new OBDWatermarkEntity();

		OBDWatermarkEntity.createOBDEntity(obdObjects, watermarkEntity);

		// DS is truncated to an int for the speed text, and ES drives the rotation view.
		showSpeed((int) watermarkEntity.DS);
		rotateSpeedView.setProgress(watermarkEntity.ES);

		// The hasMessages check keeps a single timer chain. Without it, every watermark with speed
		// above zero would start another 100 ms loop and count time several times over. Once
		// command 1 has set the file path, the device's time stands and the timer stays stopped.
		if (watermarkEntity.DS > 0 && filePath == null && !handler.hasMessages(MSG_TIMER)) {
			handler.sendEmptyMessage(MSG_TIMER);
		}
	}

	private void openResult() {

		// Saves the final time before the result screen opens.
		DeviceSettings.saveAccelerateTime(this, elapsedTime);

		Intent intent = new Intent(this, AccelerateResultActivity.class);
		intent.putExtra(AccelerateResultActivity.EXTRA_TOTAL_TIME, elapsedTime);
		intent.putExtra(AccelerateResultActivity.EXTRA_FILE_PATH, filePath);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
		// Goes through the overridden finish, which also stops the stream.
		finish();
	}

	@Override
	public void videoViewShow() {
		// Acceleration mode waits 500 ms before showing the overlays and sending the start
		// message; rear-view mode shows them at once.
		handler.sendEmptyMessageDelayed(MSG_VIDEO_SHOW, accelerateMode ? 500 : 0);
	}

	@Override
	public void videoViewShowing() {

	}

	@Override
	public void videoViewEnd() {

	}

	@Override
	public void videoViewShotCutEnd() {

		final Bitmap bitmap = videoHelper.getShotCut();
		// The message is taken from this handler, so it is delivered to onHandleMessage.
		Message msg = handler.obtainMessage();
		msg.what = MSG_SHOT_CUT;
		msg.obj = bitmap;
		// The bitmap travels in msg.obj and is handled 500 ms later in onHandleMessage.
		handler.sendMessageDelayed(msg, 500);
	}

}
