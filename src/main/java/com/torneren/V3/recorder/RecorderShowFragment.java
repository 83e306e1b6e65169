/*
 * Runs the live-view screen for a Wi-Fi connected camera device. It searches the local network for
 * the device, connects, streams video into a UNVideoViewHelper, and lays the video out either as a
 * portrait strip the user can pan with a seek bar or full screen in landscape. Every device reply
 * reaches onIOCtrlReturn, is posted to a single Handler and is dispatched in handleIOCtrlMsg, so
 * UI and connection state change only on that handler's thread. The static flags and device held
 * in CCGlobal are shared with the rest of the app and are read and rewritten here. The normal
 * order is search round, LAN search reply, connectDevice, connect success, config query, stream
 * start while visible, and then the first-frame callback, which reveals the controls.
 */
package com.torneren.V3.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.torneren.V3.AbsMainActivity;
import com.torneren.V3.AppNetworkManager;
import com.torneren.V3.BaseFragment;
import com.torneren.V3.DeviceSettings;
import com.torneren.V3.GpsUtils;
import com.torneren.V3.R;
import com.torneren.V3.anim.FlashAnimationUtils;
import com.torneren.V3.anim.FlipAnimation;
import com.torneren.V3.anim.ViewTranslateUtils;
import com.torneren.V3.dialog.TipsWithCheckDialog;
import com.torneren.V3.media.down.DownloadManager;
import com.torneren.V3.media.down.DownloadQueue;
import com.torneren.V3.more.setting.MoreSettingActivity;
import com.torneren.V3.more.setting.config.ConfigHelper;
import com.torneren.V3.more.setting.options.RecordQualityOptions;
import com.torneren.V3.model.OBDWatermarkEntity;
import com.torneren.V3.model.X1Device;
import com.torneren.V3.model.X1File;
import com.torneren.V3.recorder.states.RecorderStatesActivity;
import com.torneren.V3.route.trip.RouteFileReceiver;
import com.torneren.V3.route.sync.RouteManager;
import com.torneren.V3.util.ImageUtil;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.ScreenUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.common.FileListCache;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.util.CCGlobal;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNLog;
import com.meltelin.un.tool.util.UNTool;
import com.meltelin.un.tool.video.UNVideoViewHelper;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * 视频监控fragment
 */
public class RecorderShowFragment extends BaseFragment implements View.OnClickListener,
		DownloadManager.DownloadCallback, UNVideoViewHelper.UNVideoViewListener {

	/**
	 * Also used as the key when registering with and unregistering from DownloadManager, so the
	 * register and unregister calls must use the same value.
	 */
	private static final String TAG = "RecorderShowFragment";
	/**
	 * These two codes share the handler switch with the hex codes below, so every message code
	 * must stay distinct from 0x00 to 0x10.
	 */
	private static final int MSG_VIEW_DEVICE = 100;
	private static final int MSG_VIDEO_TIMEOUT = 200;

	private TornerenHeadView headView;
	private RecorderConnectView connectView;
	private RelativeLayout videoContainer;
	private RelativeLayout videoParentView;
	private UNVideoViewHelper videoViewHelper;
	private RelativeLayout videoOptLayout;
	private ImageButton recordButton;
	private ImageButton capturePhotoButton;
	private View recordingView;
	private ImageView changeCameraView, changeOrientationView, adasRegulateView, baseLineView;
	private ImageView thumbView;
	private AppCompatSeekBar slideSeekBar;
	private View bottomLayout;

	private Context context;
	private LinearLayout.LayoutParams portraitContainerParams, fullscreenContainerParams;
	private RelativeLayout.LayoutParams portraitParentParams, fullscreenVideoParams, portraitOptParams;

	private AppNetworkManager userNetManager;
	private RecorderAdasDialog adasDialog;
	private VideoLanOptDialog landscapeOptDialog;
	private TipsWithCheckDialog tipsDialog;
	private FlipAnimation rotateAnimation;
	private DigitalProbeView carSpeedView, rotateSpeedView;
	private OBDWatermarkEntity obdWatermark;

	/**
	 * Set true as soon as a LAN search reply carries a non-empty UID, before the connection
	 * succeeds. It stops further search rounds and lets onFragmentShown start the stream.
	 */
	private boolean deviceConnected = false;
	/**
	 * Counts search rounds. Rounds 1 to 3 each send a search. The fourth MSG_DEVICE_SEARCH sees 4
	 * > MAX_SEARCH_COUNT and reports a timeout, about 1 s + 3 × 2.5 s after the search starts.
	 */
	private int searchCount = 0;
	private final int MAX_SEARCH_COUNT = 3;
	/**
	 * Set by the first search round and cleared only by the two Wi-Fi clicks. While it is true,
	 * restartDeviceSearch does not schedule a new round.
	 */
	private boolean searchingDevice = false;
	/**
	 * startVideoStream refuses to run while any of the three is set. streamStarting covers the gap
	 * between the start request and the first frame, and streamStopping covers the gap between the
	 * stop request and videoViewEnd.
	 */
	private boolean videoShowing = false, streamStarting = false, streamStopping = false;
	private DownloadManager downloadManager;

	/**
	 * Written only by updateRecordButton and onDeviceDisconnected. resetOnDisconnect reads it to
	 * decide whether the recording UI needs clearing.
	 */
	public static boolean isRecording;

	/**
	 * tripId is the last trip id accepted from a trip reply. lastTripResponseTime lets
	 * requestTripAndSync skip asking again within 10 s of a reply.
	 */
	private long tripId = 0;
	private long lastTripResponseTime = 0;

	/**
	 * Shows the current Wi-Fi name, or a disconnected label when the name is empty.
	 */
	private void refreshWifiName() {
		String wifiName = userNetManager.getWifiName();
		if (!StringUtils.isEmpty(wifiName)) {
			connectView.setCurrentWifi(wifiName);
		} else {
			connectView.setCurrentWifi(R.string.torneren_disconnect_wifi);
		}
	}

	public static RecorderShowFragment newInstance() {
		return new RecorderShowFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userNetManager = AppNetworkManager.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_recorder_show, container, false);
		headView = ViewUtils.findView(contentView, R.id.head_view);
		headView.setLeftClickListener(this);
		headView.setRightClickListener(this);
		headView.setRightDetialVisible(View.INVISIBLE);
		headView.setLeftDetialVisible(View.INVISIBLE);
		headView.initStyle();
		headView.setLeftTextViewBg(R.drawable.inset_round_button_gray);
		videoContainer = ViewUtils.findView(contentView, R.id.video_container);
		videoOptLayout = ViewUtils.findView(contentView, R.id.video_opt_layout);
		videoParentView = ViewUtils.findView(contentView, R.id.video_parentview);
		connectView = ViewUtils.findView(contentView, R.id.recorder_connect_view);
		capturePhotoButton = ViewUtils.findView(contentView, R.id.video_por_capture);
		recordButton = ViewUtils.findView(contentView, R.id.video_por_record);
		recordingView = ViewUtils.findView(contentView, R.id.recoding_view);
		changeCameraView = ViewUtils.findView(contentView, R.id.video_change_camera);
		changeOrientationView = ViewUtils.findView(contentView, R.id.video_change_orientation);
		adasRegulateView = ViewUtils.findView(contentView, R.id.video_regulate_adas);
		baseLineView = ViewUtils.findView(contentView, R.id.video_base_line);
		slideSeekBar = ViewUtils.findView(contentView, R.id.video_slide_seekbar);
		// Must run after the video container, parent and option layout have been found, because it
		// reads and rewrites their existing layout params.
		initLayoutParams(contentView.getContext());
		recordButton.setOnClickListener(this);
		capturePhotoButton.setOnClickListener(this);
		videoParentView.setOnClickListener(this);
		changeCameraView.setOnClickListener(this);
		changeOrientationView.setOnClickListener(this);
		adasRegulateView.setOnClickListener(this);
		slideSeekBar.setOnSeekBarChangeListener(seekListener);
		carSpeedView = ViewUtils.findView(contentView, R.id.car_speed_view);
		rotateSpeedView = ViewUtils.findView(contentView, R.id.rotate_speed_view);
		// Needs carSpeedView, which is found just above.
		initSpeedMax();
		bottomLayout = ViewUtils.findView(contentView, R.id.bottom_layout);
		connectView.setViewsClickListener(this);
		refreshWifiName();
		thumbView = ViewUtils.findView(contentView, R.id.video_thumb_view);
		thumbView.setOnClickListener(this);
		ViewUtils.setClickListener(contentView, R.id.video_more_view, this);
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The context field is set only here, so every use of it belongs to code that runs after
		// the activity has been created.
		context = getContext();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (userVisible && isHostActive()) {
			setUserVisibleHint(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (userVisible) {
			setUserVisibleHint(false);
			// Set back to true after hiding so that onResume, which requires userVisible,
			// calls setUserVisibleHint(true) and restarts the stream.
			userVisible = true;
		}
	}

	/**
	 * Horizontal pixel shift applied to videoContainer and, with the opposite sign, to
	 * videoOptLayout. It is kept while in landscape so that MSG_ON_ROTATE_SCREEN can reapply it
	 * after returning to portrait.
	 */
	private int seekOffset = 0;
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags in portrait move the video. A programmatic setProgress, such as the
			// one in toggleAdas, is ignored here, so toggleAdas zeroes the translation itself.
			if (fromUser && isPortrait) {
				int width = videoContainer.getWidth();
				int shortLen = ScreenUtils.getScreenShortSide(context);
				// Progress 50 gives 0, the centre. On a 1920x1080 screen the container is 1877 px
				// wide and 1877 − 1080 = 797, so progress 0 gives 50 × 797 / 100 = 398 and
				// progress 100 gives −398.
				seekOffset = (50 - progress) * (width - shortLen) / 100;
				ViewTranslateUtils.translate(videoContainer, seekOffset);
				ViewTranslateUtils.translate(videoOptLayout, -seekOffset);
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * The portrait video height is 11/20 of the long side and its width is 16:9 of that height. On
	 * a 1920x1080 screen this gives 1056 high and 1056 × 16 / 9 = 1877 wide, which is wider than
	 * the screen and is the reason for the pan slider. Portrait params reuse and mutate the views'
	 * own LayoutParams, while fullscreen params are new objects.
	 */
	private void initLayoutParams(Context context) {
		int shortLen = ScreenUtils.getScreenShortSide(context);
		int longLen = ScreenUtils.getScreenLongSide(context);
		fullscreenContainerParams = new LinearLayout.LayoutParams(longLen, shortLen);
		portraitContainerParams = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
		int parentHeight = longLen * 11 / 20;
		int parentWidth = parentHeight * 16 / 9;
		portraitContainerParams.width = parentWidth;
		portraitContainerParams.height = parentHeight;
		videoContainer.setLayoutParams(portraitContainerParams);
		// True when the screen is wider than 16:9. With 1920x1080 this gives 1920x1080 fullscreen
		// video. With 2160x1080 it gives 1920x1080 centred.
		boolean wideScreen = (float) longLen / shortLen > 16f / 9;
		// When the screen is not wider than 16:9, the video fills the long side. A 1920x1200
		// screen gives a ratio of 1.6, so the size is 1920 wide and 1920 × 9 / 16 = 1080 high.
		int viewWidth = wideScreen ? shortLen * 16 / 9 : longLen;
		int viewHeight = wideScreen ? shortLen : longLen * 9 / 16;
		fullscreenVideoParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
		fullscreenVideoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		portraitParentParams = (RelativeLayout.LayoutParams) videoParentView.getLayoutParams();
		portraitParentParams.width = parentWidth;
		portraitParentParams.height = parentHeight;
		videoParentView.setLayoutParams(portraitParentParams);
		portraitOptParams = (RelativeLayout.LayoutParams) videoOptLayout.getLayoutParams();
		// The option layer is only as wide as the screen's short side and is centred, so it stays
		// on screen while the wider video is panned.
		portraitOptParams.width = shortLen;
		portraitOptParams.height = parentHeight;
		portraitOptParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoOptLayout.setLayoutParams(portraitOptParams);
	}

	public void resetConnectState() {
		connectView.setVisibility(View.VISIBLE);
		connectView.showDisconnected();
		refreshWifiName();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		dismissAdasDialog();
		FlashAnimationUtils.resetAll();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			applyFullscreenLayout();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// This must come before applyPortraitLayout. dismissLanOptDialog only acts while
			// isPortrait is false, and applyPortraitLayout sets it true.
			dismissLanOptDialog();
			applyPortraitLayout();
		}
		if (!CCGlobal.isOffLineMode) {
			slideSeekBar.setVisibility(View.INVISIBLE);
			handler.sendEmptyMessage(MSG_ON_ROTATE_SCREEN);
		}
	}

	/**
	 * Resets the container translation to 0 but keeps seekOffset for the return to portrait. It
	 * sets FLAG_FULLSCREEN through the window attributes and adds FLAG_LAYOUT_NO_LIMITS, and
	 * applyPortraitLayout removes both.
	 */
	private void applyFullscreenLayout() {
		isPortrait = false;
		headView.setVisibility(View.GONE);
		videoContainer.setLayoutParams(fullscreenContainerParams);
		videoParentView.setLayoutParams(fullscreenVideoParams);
		videoOptLayout.setLayoutParams(fullscreenVideoParams);
		ViewTranslateUtils.translate(videoContainer, 0);
		changeOrientationView.setImageResource(R.drawable.selector_video_fullscreen_close);
		baseLineView.setBackgroundResource(R.mipmap.icon_adas_lan_base_line);
		bottomLayout.setBackgroundResource(R.color.color_transparent);
		Window localWindow = getActivity().getWindow();
		WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
		localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		localWindow.setAttributes(localLayoutParams);
		localWindow.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	/**
	 * Restores portrait sizes and window flags but not the pan offset, which MSG_ON_ROTATE_SCREEN
	 * reapplies.
	 */
	public void applyPortraitLayout() {
		isPortrait = true;
		headView.setVisibility(View.VISIBLE);
		videoContainer.setLayoutParams(portraitContainerParams);
		videoParentView.setLayoutParams(portraitParentParams);
		videoOptLayout.setLayoutParams(portraitOptParams);
		changeOrientationView.setImageResource(R.drawable.selector_video_fullscreen_open);
		baseLineView.setBackgroundResource(R.mipmap.icon_adas_por_base_line);
		bottomLayout.setBackgroundResource(R.color.torneren_light_black);
		Window localWindow = getActivity().getWindow();
		WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
		localLayoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		localWindow.setAttributes(localLayoutParams);
		localWindow.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	/**
	 * The parameter shadows the static isRecording, and this method does not change that field.
	 */
	private void showRecordingIndicator(boolean isRecording) {
		if (recordingView == null) return;
		View view = ViewUtils.findView(recordingView, R.id.recoding_indicator_view);
		if (isRecording) {
			recordingView.setVisibility(View.VISIBLE);
			FlashAnimationUtils.startFlashing(view);
		} else {
			recordingView.setVisibility(View.GONE);
			view.clearAnimation();
		}
	}

	private void dismissAdasDialog() {
		if (adasDialog != null && adasDialog.isShowing()) {
			adasDialog.dismiss();
		}
	}

	/**
	 * Only dismisses in landscape. In portrait an open dialog is left as it is.
	 */
	private void dismissLanOptDialog() {
		if (!isPortrait && landscapeOptDialog != null && landscapeOptDialog.isShowing()) {
			landscapeOptDialog.dismiss();
		}
	}

	/**
	 * Set only by applyFullscreenLayout and applyPortraitLayout. Click handling, dialogs and the
	 * pan slider all read it.
	 */
	public static boolean isPortrait = true;
	private boolean isHostActive() {
		AbsMainActivity activity = (AbsMainActivity) getActivity();
		return activity != null && activity.isLandscapeTabSelected();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			onFragmentShown();
		} else {
			onFragmentHidden();
		}
		if (isVisibleToUser && isAdded()) {
			refreshWifiName();
			if (CCGlobal.isOffLineMode) {
				restartDeviceSearch();
			} else if (CCGlobal.isViewDevice) {
				if (DeviceSettings.isSpeedDisplayEnabled(context)) {
					carSpeedView.setVisibility(View.VISIBLE);
					rotateSpeedView.setVisibility(View.VISIBLE);
				} else {
					carSpeedView.setVisibility(View.INVISIBLE);
					rotateSpeedView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Any pending round is cancelled first and the stream flags are cleared. If Wi-Fi is down or a
	 * search has already run, only the connect view is reset, and only when no round has been
	 * counted. Otherwise the first round starts after 1 s.
	 */
	public void restartDeviceSearch() {
		handler.removeMessages(MSG_DEVICE_SEARCH);
		if (CCGlobal.isOffLineMode) {
			videoShowing = false;
			streamStarting = streamStopping = false;
			if (!userNetManager.isWifiConnected() || searchingDevice) {
				if (searchCount == 0) {
					resetConnectState();
				}
			} else {
				connectView.showSearching();
				handler.sendEmptyMessageDelayed(MSG_DEVICE_SEARCH, 1000);
			}
		}
	}

	/**
	 * Starts the stream through the handler, only when online and a device has been found.
	 */
	public void onFragmentShown() {
		if (!CCGlobal.isOffLineMode) {
			if (deviceConnected) {
				handler.sendEmptyMessage(MSG_DEVICE_CONNECT);
			}
		}
	}

	/**
	 * Clears the ADAS base line, restores the head label when the device supports ADAS, and queues
	 * the stream stop. All of this happens only when online.
	 */
	public void onFragmentHidden() {
		if (!CCGlobal.isOffLineMode) {
			baseLineView.setVisibility(View.GONE);
			if (CCGlobal.isViewDevice && CCGlobal.device.getSupport_adas() > 0) {
				headView.setLeftStr(R.string.adas_regulate_title);
			}
			handler.sendEmptyMessage(MSG_VIEW_STOPED);
		}
	}

	private static final int MSG_DEVICE_CONNECT          = 0x00;
	private static final int MSG_VIEW_STOPED             = 0x01;
	private static final int MSG_SEND_IO_MSG             = 0x04;
	private static final int MSG_HANDLE_IO_MSG           = 0x05;
	private static final int MSG_TIMEOUT_CONNECT         = 0x06;
	private static final int MSG_DEVICE_SEARCH           = 0x07;
	private static final int MSG_INIT_CONFIG             = 0x08;
	private static final int MSG_ON_ROTATE_SCREEN 		 = 0x0F;

	/**
	 * Created with no Looper argument, so it runs on the looper of the thread that constructs the
	 * fragment. All connection and UI state changes below go through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_DEVICE_CONNECT:
					startVideoStream();
					break;

				case MSG_VIEW_STOPED:
					stopVideoStream();
					break;

				case MSG_SEND_IO_MSG:
					// msg.obj must be an IOCtrlMessage, because it is cast without a check.
					UNTool.getInstance().sendIOCtrlMsg(((IOCtrlMessage) msg.obj));
					break;

				case MSG_HANDLE_IO_MSG:
					handleIOCtrlMsg(((IOCtrlReturnMsg) msg.obj));
					break;

				// Zeroing the count lets the next restartDeviceSearch begin a fresh set of rounds.
				// The global flags are switched back to offline mode.
				case MSG_TIMEOUT_CONNECT:
					searchCount = 0;
					resetConnectState();
					CCGlobal.isOffLineMode = true;
					CCGlobal.isViewDevice = false;
					if (userVisible) {
						ToastUtils.show(R.string.toast_device_connect_overtime, false);
					}
					break;

				case MSG_DEVICE_SEARCH:
					// Each round sends one search and schedules MSG_INIT_CONFIG 2.5 s later, which
					// starts the next round if nothing answered. A LAN search reply cancels the
					// chain through connectDevice.
					if (!deviceConnected) {
						searchCount++;
						searchingDevice = true;
						Logger.info("mSearchDeviceCount--->" + searchCount);
						if (searchCount > MAX_SEARCH_COUNT) {
							handler.removeMessages(MSG_INIT_CONFIG);
							handler.sendEmptyMessage(MSG_TIMEOUT_CONNECT);
						} else {
							handler.sendEmptyMessageDelayed(MSG_INIT_CONFIG, 2500);
							UNTool.getInstance().sendSearchDevice();
						}
					}
					break;

				case MSG_INIT_CONFIG:
					// Removes any further queued copies, so duplicates cannot start two rounds at
					// once.
					if (handler.hasMessages(MSG_INIT_CONFIG)) {
						handler.removeMessages(MSG_INIT_CONFIG);
					}
					if (!deviceConnected) {
						handler.sendEmptyMessage(MSG_DEVICE_SEARCH);
					}
					break;

				// Runs after the first video frame. Controls are shown first and then narrowed by
				// device capabilities: the camera switch is hidden without a back camera, the OBD
				// button depends on OBD support, and the head detail depends on ADAS.
				case MSG_VIEW_DEVICE:
					CCGlobal.isViewDevice = true;
					videoParentView.setVisibility(View.VISIBLE);
					changeOrientationView.setVisibility(View.VISIBLE);
					changeCameraView.setVisibility(View.VISIBLE);
					if (CCGlobal.device != null) {
						if (CCGlobal.isSupportOBD()) {
							adasRegulateView.setVisibility(View.VISIBLE);
						} else {
							adasRegulateView.setVisibility(View.INVISIBLE);
						}
						if (!CCGlobal.isSupportBackCamera()) {
							changeCameraView.setVisibility(View.INVISIBLE);
						}
						if (CCGlobal.isSupportAdas()) {
							headView.setLeftDetialVisible(View.VISIBLE);
						} else {
							headView.setLeftDetialVisible(View.INVISIBLE);
						}
						if (DeviceSettings.isSpeedDisplayEnabled(context)) {
							carSpeedView.setVisibility(View.VISIBLE);
							rotateSpeedView.setVisibility(View.VISIBLE);
						} else {
							carSpeedView.setVisibility(View.INVISIBLE);
							rotateSpeedView.setVisibility(View.INVISIBLE);
						}
					}
					// The pan slider only makes sense in portrait, where the video is wider than
					// the screen.
					if (isPortrait) slideSeekBar.setVisibility(View.VISIBLE);
					showTipsDialog();
					break;

				// Fires 10 s after startVideoStream unless videoViewShow has cancelled it first.
				case MSG_VIDEO_TIMEOUT:
					headView.setLeftDetialVisible(View.INVISIBLE);
					connectView.showVideoTimeout();
					break;

				case MSG_ON_ROTATE_SCREEN:
					if (!isPortrait) {
						slideSeekBar.setVisibility(View.INVISIBLE);
						showLanOptDialog();
					} else {
						slideSeekBar.setVisibility(View.VISIBLE);
						ViewTranslateUtils.translate(videoContainer, seekOffset);
						ViewTranslateUtils.translate(videoOptLayout, -seekOffset);
					}
					break;

				// Runs 5 s after a successful connect. It optionally starts auto-download and,
				// unless a route transfer is in progress, sends request 41118.
				case MSG_INIT_PARAM:
					if (DeviceSettings.isAutoDownload(context)) {
						startDownloadService();
					}
					if (!RouteFileReceiver.receiving) {
						CCGlobal.sendIOCtrlMsgToDevs(41118, 0L);
					}
					break;
			}
		}
	};

	@Override
	public void onIOCtrlReturn(IOCtrlReturnMsg msg) {
		Message message = handler.obtainMessage();
		message.what = MSG_HANDLE_IO_MSG;
		message.obj = msg;
		message.sendToTarget();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (downloadManager != null) {
			downloadManager.unregister(TAG);
		}
	}

	/**
	 * Registers this fragment before start so that the file-list callbacks below can reach it.
	 * Each call registers again under the same TAG.
	 */
	private void startDownloadService() {
		downloadManager = DownloadManager.getInstance();
		downloadManager.register(TAG, this);
		downloadManager.start();
	}

	/**
	 * Pending start and stop messages are cleared first. If a stop is still in progress, the start
	 * is retried every 1 s until videoViewEnd clears streamStopping. If the stream is already
	 * showing or starting, the call is dropped. The rotation value sent is 4 when the rotation
	 * setting is on and 0 otherwise.
	 */
	private void startVideoStream() {
		handler.removeMessages(MSG_DEVICE_CONNECT);
		handler.removeMessages(MSG_VIEW_STOPED);
		if (videoShowing || streamStarting || streamStopping) {
			if (streamStopping) {
				handler.sendEmptyMessageDelayed(MSG_DEVICE_CONNECT, 1000);
			}
			return;
		}
		if (connectView.getVisibility() == View.VISIBLE) {
			connectView.setWifiConnectTips(R.string.torneren_device_waiting_video);
		}
		streamStarting = true;
		int rotation = DeviceSettings.isVideoRotated(context) ? 4 : 0;
		UNTool.getInstance().sendStartVideoStream(videoViewHelper, CCGlobal.deviceSid);
		UNTool.getInstance().sendVideoRotation(rotation);
		Logger.info("RecorderShowFragment--->sendStartVideoStream");
		handler.sendEmptyMessageDelayed(MSG_VIDEO_TIMEOUT, 10000);
	}

	/**
	 * A stop is sent only while video is showing. With no device object it retries every 500 ms.
	 * If the stream is still starting, the stop is retried after 1 s so that it follows the start.
	 * requestTripAndSync(0) never sends the trip query.
	 */
	public void stopVideoStream() {
		handler.removeMessages(MSG_DEVICE_CONNECT);
		handler.removeMessages(MSG_VIEW_STOPED);
		if (videoShowing) {
			if (CCGlobal.device == null) {
				handler.sendEmptyMessageDelayed(MSG_VIEW_STOPED, 500);
				return;
			}
			videoShowing = false;
			streamStopping = true;
			UNTool.getInstance().sendStopVideoStream(CCGlobal.deviceSid);
			Logger.info("RecorderShowFragment--->sendStopVideoStream");
			requestTripAndSync(0);
		} else if (streamStarting) {
			handler.sendEmptyMessageDelayed(MSG_VIEW_STOPED, 1000);
		}
	}

	/**
	 * Dispatches by reply type. Several types appear only as numeric literals and are handled as
	 * they stand.
	 */
	private void handleIOCtrlMsg(IOCtrlReturnMsg msg) {
		switch (msg.getIOCTRLType()) {
			case 841:
				Logger.debug("RecorderShowFragment--->AW_IOTYPE_USER_IPCAM_TIMEOUT_RECONNECT_RESP");
				// Tears the session down and restarts the search loop after 1 s. searchCount is
				// not reset here, because it was already zeroed on connect.
				videoShowing = false;
				streamStarting = streamStopping = false;
				deviceConnected = false;
				if (videoViewHelper != null) {
					videoViewHelper.setVideoViewShow(false);
				}
				connectView.setVisibility(View.VISIBLE);
				refreshWifiName();
				connectView.showSearching();
				UNTool.getInstance().sendDisConnectDevice(CCGlobal.deviceSid);
				handler.sendEmptyMessageDelayed(MSG_DEVICE_SEARCH, 1000);
				break;

			case UNIOCtrlDefs.IOTYPE_OFF_LINE:
			case 8196:
				//设备断开
				Logger.debug("RecorderShowFragment--->AW_IOTYPE_USER_IPCAM_OFF_LINE");
				// The disconnect is handled only while a device is being viewed. Any search round
				// it would leave pending is removed.
				if (CCGlobal.isViewDevice) {
					onDeviceDisconnected(true);
					handler.removeMessages(MSG_DEVICE_SEARCH);
				}
				break;

			case UNIOCtrlDefs.IOTYPE_CONNECT_SUCCESS:
				// device connected
				onDeviceConnected(msg);
				break;

			case UNIOCtrlDefs.IOTYPE_CONNECT_FAIL:
				// connect failed
				onConnectTimeout(msg);
				break;

			case UNIOCtrlDefs.IOTYPE_CONNECT_BUSY:
				// The busy, mismatch and low-version replies each zero the count so that a later
				// restart searches from round one.
				deviceConnected = false;
				searchCount = 0;
				resetConnectState();
				ToastUtils.show(R.string.toast_device_has_connet_phone, false);
				break;

			case 12292:
				deviceConnected = false;
				searchCount = 0;
				resetConnectState();
				ToastUtils.show(R.string.toast_app_device_mismatch, false);
				break;

			case 12293:
				deviceConnected = false;
				searchCount = 0;
				resetConnectState();
				ToastUtils.show(R.string.toast_app_device_low_version, false);
				break;

			case UNIOCtrlDefs.IOTYPE_LAN_SEARCH_RESP:
				// device found in LAN search
				handleLanSearch(msg);
				// Cancels the next queued round. connectDevice has already cleared
				// MSG_INIT_CONFIG.
				if (handler.hasMessages(MSG_DEVICE_SEARCH)) {
					handler.removeMessages(MSG_DEVICE_SEARCH);
				}
				break;

			case 40978:
				UNIOCtrlDefs.AW_cdr_cmd_resp time_resp = new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData());
				UNLog.debug_print(0, TAG, "NAT_CMD_SET_TIME_RESP result = " + time_resp.value);
				break;

			case 41003:
				// TF card capacity
				UNIOCtrlDefs.AW_cdr_tf_capacity capacity = new UNIOCtrlDefs.AW_cdr_tf_capacity(msg.getData());
				CCGlobal.saveTFCardStates(capacity);
				break;

			case 41013: {
				// device config
				UNIOCtrlDefs.AW_cdr_net_config_cdr netData = new UNIOCtrlDefs.AW_cdr_net_config_cdr(msg.getData());
				// The config is saved before the time sync because config_version chooses the time
				// format.
				applyNetConfig(netData);
				syncDeviceTime(netData.config_version);
				break;
			}

			case 41015:
				// camera switch result
				if (new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData()).value >= 0) {
					ensureRotationAnimation();
					rotateAnimation.setAngles(0.0F, 360.0F, 200);
					changeCameraView.startAnimation(rotateAnimation);
				} else {
					showToast(R.string.toast_tips_device_change_cam_fail, false);
				}
				break;

			case 41019:
				// record switch result
				handleRecordState(new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData()));
				break;

			case 41057:
				ToastUtils.show(R.string.toast_short_begin_resp, true);
				break;

			case 41058:
				// files to download: front;back;thumb
				if (msg.getData() != null && DeviceSettings.isAutoDownload(context)) {
					try {
						String info = new String(msg.getData(), "utf-8").trim();
						if (StringUtils.isEmpty(info)) return;
						info = info.replace("\0", "");
						String[] files = info.split(";");
						if (files.length < 3) return;

						List<X1File> downloads = FileListCache.getList();
						String host = CCGlobal.getDeviceHost();
						if (!TextUtils.isEmpty(files[0])) {
							X1File front = new X1File(files[0]);
							front.setUrl(host + files[0]);
							front.setThumbUrl(host + files[2]);
							downloads.add(front);
						}
						if (!TextUtils.isEmpty(files[1])) {
							X1File back = new X1File(files[1]);
							back.setUrl(host + files[1]);
							back.setThumbUrl(host + files[2]);
							downloads.add(back);
						}
						if (!ListUtils.isEmpty(downloads)) {
							DownloadQueue.getInstance().addFiles(downloads);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				break;

			case 41065:
				showRecordingIndicator(true);
				break;

			case 41066:
				showRecordingIndicator(false);
				break;

			case 41069:
				// TF card state
				handleTfCardState(new UNIOCtrlDefs.AW_cdr_cmd_resp(msg.getData()).value);
				break;

			case 41071:
				Logger.info("UNIOCtrlDefs.NAT_CMD_DELETE_DATAFILE_RESP");
				break;

			case 41072:
				// device powering off
				onDeviceDisconnected(false);
				showToast(R.string.toast_device_power_off_soon, false);
				break;

			case 41076:
				// OBD data
				if (userVisible) {
					try {
						String extra = new String(msg.getData(), "UTF-8");
						updateObdData(JSONObject.parseArray(extra, OBDWatermarkEntity.CDRObdObject.class));
					} catch (UnsupportedEncodingException | JSONException e) {
						e.printStackTrace();
					}
				}
				break;

			case 41097:
				handleStateNotify(new UNIOCtrlDefs.AW_cdr_state_notify(msg.getData()));
				break;

			case 41103:
				UNIOCtrlDefs.AW_cdr_states states = new UNIOCtrlDefs.AW_cdr_states(msg.getData());
				CCGlobal.saveCDRStates(states);
				break;

			case 41119:
				// route log data packet
				if (RouteFileReceiver.receiving) return;
				UNIOCtrlDefs.Aw_mutil_packet packet = new UNIOCtrlDefs.Aw_mutil_packet(msg.getData());
				RouteFileReceiver.handlePacket(packet);
				if (packet.offset + packet.length >= packet.total) {
					RouteFileReceiver.finishReceive();
				}
				break;

			case 41123:
				// The time is stamped before parsing, so even an empty or malformed reply holds
				// off the next trip query for 10 s.
				lastTripResponseTime = System.currentTimeMillis();
				try {
					String info = new String(msg.getData(), "UTF-8");
					handleTripInfo(info);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;

			case 45062:
				// latest thumbnail path
				try {
					String info = new String(msg.getData(), "UTF-8");
					loadThumb(info);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				break;
		}
	}

	/**
	 * The full URL is stored in the view's tag so that showLanOptDialog can pass it to the
	 * landscape dialog. An empty path leaves the previous thumbnail in place.
	 */
	private void loadThumb(String part) {
		if (!StringUtils.isEmpty(part)) {
			String url = CCGlobal.getDeviceHost() + part;
			thumbView.setTag(url);
			ImageLoader.getInstance().displayImage(url, thumbView, ImageUtil.getColorBgOptions());
		}
	}

	/**
	 * A value of 0 means the switch succeeded. The new state is the opposite of the stored switch
	 * and is not read from the reply, so the stored value must match the device. Stopping also
	 * sends request 41002 with value 1. Requires CCGlobal.device to be non-null.
	 */
	private void handleRecordState(UNIOCtrlDefs.AW_cdr_cmd_resp cmd) {
		if (cmd.value == 0) {
			int state = CCGlobal.getOppValue(CCGlobal.device.getRecord_switch());
			CCGlobal.device.setRecord_switch(state);
			updateRecordButton(state);

			if (state == 1) {
				showRecordingIndicator(true);
			} else {
				showRecordingIndicator(false);
				CCGlobal.sendIOCtrlMsgToDevs(41002, 1L);
			}
		}
	}

	/**
	 * Values 0 and 2 clear storage info, 1 re-requests with 41002 and value 1, and any other value
	 * is ignored.
	 */
	private void handleTfCardState(int notify_value) {
		switch (notify_value) {
			case 0:
				clearStorageInfo();
				showToast(R.string.toast_tfcard_removed, false);
				break;
			case 1:
				CCGlobal.sendIOCtrlMsgToDevs(41002, 1L);
				showToast(R.string.toast_tfcard_inserted, true);
				break;
			case 2:
				clearStorageInfo();
				showToast(R.string.toast_dev_tf_card_abnormal, false);
				break;
		}
	}

	/**
	 * Created once and reused. setFillAfter keeps the final angle after the animation ends.
	 */
	private void ensureRotationAnimation() {
		if (rotateAnimation == null) {
			rotateAnimation = new FlipAnimation();
			rotateAnimation.setDuration(500);
			rotateAnimation.setFillAfter(true);
		}
	}

	/**
	 * The reply has the form "id,name". "57,home" sets tripId to 57 and adds the trip. A repeat of
	 * 57, or an id of 0 or 1, is ignored. A name of "NULL" updates tripId but adds no trip.
	 */
	private void handleTripInfo(String info) {
		if (StringUtils.isEmpty(info)) return;
		Logger.info("NET_CMD_GET_CURRENT_TRIP_RESP : " + info);
		String[] parts = info.split(",");
		if (parts.length < 2) return;
		int time = ListUtils.parseInt(parts[0]);
		String name = parts[1];
		if (time > 1 && tripId != time) {
			tripId = time;
			if (name != null && !name.equals("NULL")) {
				RouteManager.getInstance().addTrip(tripId, name);
			}
		}
	}

	/**
	 * Each notify type updates one field of the shared device. Type 1 also refreshes the record
	 * button and indicator, and type 6 asks for the current trip using the last known tripId.
	 */
	private void handleStateNotify(UNIOCtrlDefs.AW_cdr_state_notify notify) {
		if (notify == null || CCGlobal.device == null) return;
		Logger.info("UNIOCtrlDefs.AW_cdr_state_notify--->type = " + notify.enumType);
		switch (notify.enumType) {
			case 1:
				// record state
				showRecordingIndicator(notify.value > 0);
				updateRecordButton(notify.value);
				CCGlobal.device.setRecord_switch(notify.value);
				break;

			case 2:
				CCGlobal.device.setRecord_sound(notify.value);
				break;

			case 3:
				CCGlobal.device.setHave_obd(notify.value);
				break;
			case 4:
				CCGlobal.device.setHave_backcamera(notify.value);
				break;

			case 5:
				CCGlobal.device.setBattery_percent(notify.value);
				break;

			case 6:
				// trip changed
				CCGlobal.sendIOCtrlMsgToDevs(41122, tripId);
				break;
		}
	}

	/**
	 * A UID is required and the IP may stay empty if decoding fails. Each reply replaces
	 * CCGlobal.device with a new object named after the model reported by the network manager, and
	 * then connects to it.
	 */
	private void handleLanSearch(IOCtrlReturnMsg msg) {
		UNIOCtrlDefs.LanSearchInfo searchInfo = new UNIOCtrlDefs.LanSearchInfo(msg.getData(), 0);
		String uid = "", ip = "";
		try {
			uid = new String(searchInfo.UID, "UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (StringUtils.isEmpty(uid)) return;
		deviceConnected = true;
		try {
			ip = new String(searchInfo.IP, "UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String name = userNetManager.getDeviceModel();
		CCGlobal.device = new X1Device(name);
		CCGlobal.device.setUid(uid);
		CCGlobal.device.setIp(ip);
		connectDevice(CCGlobal.device);
	}

	/**
	 * Cancels pending init and search-round messages, and closes the previous session by its sid
	 * before connecting with the device's UID and password.
	 */
	private void connectDevice(X1Device device) {
		handler.removeMessages(MSG_INIT_PARAM);
		handler.removeMessages(MSG_INIT_CONFIG);
		if (device != null) {
			UNTool.getInstance().sendDisConnectDevice(CCGlobal.deviceSid);
			UNTool.getInstance().sendConnectDevice(device.getUid(), device.getPassword());
		}
	}

	/**
	 * Stores the new sid on both the global and the device, switches to online mode and queries
	 * the config. The video helper is created once and reused across reconnects. The stream starts
	 * only while the fragment is visible, and MSG_INIT_PARAM follows 5 s later.
	 */
	private void onDeviceConnected(IOCtrlReturnMsg msg) {
		if (CCGlobal.device != null) {
			CCGlobal.deviceSid = msg.getSid();
			CCGlobal.device.setSid(msg.getSid());
		}
		headView.setCenterStr(R.string.torneren_tab_recorder);
		headView.setRightDetialVisible(View.VISIBLE);
		CCGlobal.isOffLineMode = false;
		searchCount = 0;
		CCGlobal.sendConnectState(1);
		sendNetConfigQuery();
		if (videoViewHelper == null) {
			videoViewHelper = new UNVideoViewHelper(context, videoParentView, false);
		}
		videoViewHelper.setVideoViewListener(this);
		if (userVisible) {
			handler.sendEmptyMessage(MSG_DEVICE_CONNECT);
		}
		connectView.setVisibility(View.GONE);
		handler.sendEmptyMessageDelayed(MSG_INIT_PARAM, 5000);
	}

	/**
	 * Clearing CCGlobal.device lets the next LAN search reply build a fresh device object.
	 */
	private void onConnectTimeout(IOCtrlReturnMsg msg) {
		CCGlobal.device = null;
		deviceConnected = false;
		searchCount = 0;
		resetConnectState();
		if (userVisible) {
			ToastUtils.show(R.string.toast_device_connect_overtime, false);
		}
	}

	/**
	 * Must stay distinct from the other handler codes.
	 */
	private static final int MSG_INIT_PARAM = 0x10;

	/**
	 * Sent with no payload to the current deviceSid, so it must follow onDeviceConnected, which
	 * stores that sid.
	 */
	public void sendNetConfigQuery() {
		CCGlobal.sendIOCtrlMsgToDevs(new IOCtrlMessage(CCGlobal.deviceSid, 41012, null, 0));
	}

	/**
	 * saveConfig fills the shared device before the record switch is read from it. Requires
	 * CCGlobal.device to be non-null. After this, 41002 (value 1) and 41102 (value 0) are sent,
	 * and the measure unit is pushed if it differs.
	 */
	private void applyNetConfig(UNIOCtrlDefs.AW_cdr_net_config_cdr netData) {
		String productVsn = CCGlobal.saveConfig(netData);
		updateRecordButton(CCGlobal.device.getRecord_switch());
		capturePhotoButton.setImageResource(R.drawable.selector_take_photo);
		CCGlobal.sendIOCtrlMsgToDevs(41002, 1L);
		if (CCGlobal.device.getRecord_switch() > 0) {
			showRecordingIndicator(true);
		} else {
			showRecordingIndicator(false);
		}
		CCGlobal.sendIOCtrlMsgToDevs(41102, 0L);
		syncMeasureUnit(netData.measure_unit);
		ensureGpsTipsMode(productVsn);
	}

	//GPS标记显示设置
	private void ensureGpsTipsMode(String productVsn) {
		// A negative value means the mode is unset. Only then is it derived from the product
		// version, and an existing value is kept.
		if (CCGlobal.device.getGps_tips_mode() < 0) {
			int mode = GpsUtils.getGpsTipsMode(context, productVsn);
			CCGlobal.device.setGps_tips_mode(mode);
		}
	}

	private void syncMeasureUnit(int unit) {
		int current = ConfigHelper.getMeasureUnit(context);
		// When the values differ, the app-side value from ConfigHelper.getMeasureUnit is pushed
		// to the device, never the reverse.
		if (unit != current) {
			CCGlobal.sendIOCtrlMsgToDevs(41146, current);
		}
	}

	/**
	 * Zeroes the size fields and the record switch. The button and indicator are reset even when
	 * there is no device.
	 */
	private void clearStorageInfo() {
		if (CCGlobal.device != null) {
			CCGlobal.device.setRemain(0L);
			CCGlobal.device.setTotal(0L);
			CCGlobal.device.setWonSize(0L);
			CCGlobal.device.setWarnSize(0L);
			CCGlobal.device.setRecord_switch(0);
		}
		updateRecordButton(0);
		showRecordingIndicator(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.video_por_capture:
			case R.id.video_lan_opt_capture:
				capturePhoto();
				break;

			case R.id.head_left_tv:
				toggleAdas();
				break;

			case R.id.head_right_button:
				openActivity(MoreSettingActivity.class);
				break;

			case R.id.video_por_record:
			case R.id.video_lan_opt_record:
				toggleRecord();
				break;

			case R.id.video_parentview:
				// Requires a connected device. showLanOptDialog also ignores the tap in portrait
				// and closes the dialog if it is already open.
				if (CCGlobal.isDeviceConnect())
					showLanOptDialog();
				break;

			case R.id.video_change_camera:
				switchCamera();
				break;

			case R.id.video_change_orientation:
				toggleOrientation();
				break;

			case R.id.video_regulate_adas:
				openActivity(HUDShowActivity.class);
				break;

			case R.id.video_lan_opt_thumb:
			case R.id.video_thumb_view:
				openThumbs();
				break;

			case R.id.video_more_view:
			case R.id.video_lan_opt_more:
				openActivity(RecorderStatesActivity.class);
				break;

			case R.id.current_connect_wifi:
				// Clearing the flag lets restartDeviceSearch schedule rounds again.
				searchingDevice = false;
				ScreenUtils.openWifiSettings(context);
				break;

			// Acts as a toggle. isSearching is read before onDeviceDisconnected, which resets the
			// connect view and would change the answer. A running search is cancelled, otherwise a
			// new one starts. Without Wi-Fi, the toast depends on whether a network name is known.
			case R.id.wifi_connect_btn:
				searchingDevice = false;
				if (userNetManager.isWifiConnected()) {
					boolean searching = connectView.isSearching();
					onDeviceDisconnected(false);
					if (searching) {
						handler.removeMessages(MSG_DEVICE_SEARCH);
						handler.removeMessages(MSG_INIT_CONFIG);
						resetConnectState();
					} else {
						restartDeviceSearch();
					}
				} else {
					int resId = StringUtils.isEmpty(userNetManager.getWifiName()) ?
							R.string.toast_wifi_not_connect : R.string.toast_wifi_unavailable;
					ToastUtils.show(resId, false);
					ScreenUtils.openWifiSettings(context);
				}
				break;
		}
	}

	protected void openThumbs() {
		AbsMainActivity activity = (AbsMainActivity) getActivity();
		if (activity != null) {
			activity.switchToPortraitTab();
		}
	}

	/**
	 * Sends 41056 only when both the device-status and storage checks pass.
	 */
	private void capturePhoto() {
		if (CCGlobal.checkDeviceStatus() && CCGlobal.checkDevStorageEnough()) {
			CCGlobal.sendIOCtrlMsgToDevs(41056, 0L);
		}
	}

	private void toggleOrientation() {
		AbsMainActivity activity = (AbsMainActivity) getActivity();
		if (activity != null) {
			// Passes true in portrait and false in landscape. The layout itself changes later in
			// onConfigurationChanged.
			activity.setLandscape(isPortrait);
		}
	}

	private void toggleRecord() {
		// Only a request is sent. The stored switch changes when the 41019 reply reports success,
		// or through a state notify.
		if (!CCGlobal.checkDeviceStatus() || !CCGlobal.checkDevStorageEnough()) return;
		int state = CCGlobal.getOppValue(CCGlobal.device.getRecord_switch());
		//设置录像状态
		CCGlobal.sendIOCtrlMsgToDevs(41018, state);
	}

	/**
	 * Any non-zero value counts as recording. The state is mirrored into the landscape dialog if
	 * one exists.
	 */
	private void updateRecordButton(int recordSwitch) {
		if (recordButton == null) return;
		if (recordSwitch == 0) {
			recordButton.setImageResource(R.mipmap.icon_video_start);
			isRecording = false;
		} else{
			recordButton.setImageResource(R.mipmap.icon_video_stop);
			isRecording = true;
		}
		if (landscapeOptDialog != null) {
			landscapeOptDialog.setRecordState(recordSwitch);
		}
	}

	private void showToast(int msgResId, boolean isShort) {
		ToastUtils.show(msgResId, isShort);
	}

	/**
	 * Works as a toggle in landscape: a tap while the dialog is showing closes it. The listener,
	 * record state and thumbnail are set again on each show.
	 */
	private void showLanOptDialog() {
		if (isPortrait || CCGlobal.device == null) return;
		if (landscapeOptDialog == null) {
			landscapeOptDialog = new VideoLanOptDialog(context);
		}
		if (landscapeOptDialog.isShowing()) {
			landscapeOptDialog.dismiss();
			return;
		}
		landscapeOptDialog.show();
		landscapeOptDialog.setListener(this);
		landscapeOptDialog.setRecordState(CCGlobal.device.getRecord_switch());
		String thumbUrl = thumbView.getTag() == null ? "" : (String) thumbView.getTag();
		landscapeOptDialog.setThumbUrl(thumbUrl);
	}

	private void switchCamera() {
		if (CCGlobal.checkDeviceStatus()) {
			CCGlobal.sendIOCtrlMsgToDevs(41014, 0L);
		}
	}

	/**
	 * times is sent as the value of 41074 when speed display is enabled. The trip query needs
	 * times > 0 and more than 10 s since the last trip reply. After a disconnect
	 * lastTripResponseTime is 0, so the first videoViewShow always asks.
	 */
	private void requestTripAndSync(int times) {
		//订阅获取OBD信息
		if (CCGlobal.device != null && DeviceSettings.isSpeedDisplayEnabled(context)) {
			CCGlobal.sendIOCtrlMsgToDevs(41074, times);
		}
		long now = System.currentTimeMillis();
		if (times > 0 && now - lastTripResponseTime > 10 * 1000) {
			CCGlobal.sendIOCtrlMsgToDevs(41122, tripId);
		}
	}

	/**
	 * One entity is reused between frames and cleared on disconnect. Speed goes through the unit
	 * conversion, and engine speed is shown as it arrives.
	 */
	private void updateObdData(List<OBDWatermarkEntity.CDRObdObject> objects) {
		if (obdWatermark == null) {
			obdWatermark = new OBDWatermarkEntity();
		}
		if (carSpeedView == null || rotateSpeedView == null) return;
		OBDWatermarkEntity.createOBDEntity(objects, obdWatermark);
		carSpeedView.setProgress(ConfigHelper.convertSpeed(context, obdWatermark.DS));
		rotateSpeedView.setProgress(obdWatermark.ES);
	}

	private void initSpeedMax() {
		// One above the converted value of 255, so a reading that converts to that value stays
		// within the gauge.
		int maxSpeed = 1 + ConfigHelper.convertSpeed(getContext(), 255D);
		carSpeedView.setMaxProgress(maxSpeed);
	}

	/**
	 * Toggles the ADAS base line. Each time it is turned on, a new dialog is created. In portrait
	 * it also re-centres any pan, setting the slider to 50 and the offset to 0.
	 */
	private void toggleAdas() {
		if (baseLineView.getVisibility() != View.VISIBLE) {
			headView.setLeftStr(R.string.adas_regulate_cancel);
			adasDialog = new RecorderAdasDialog(context);
			if (!isPortrait) {
				adasDialog.setLandscape(context);
			} else if (seekOffset != 0) {
				ViewTranslateUtils.translate(videoContainer, 0);
				ViewTranslateUtils.translate(videoOptLayout, 0);
				slideSeekBar.setProgress(50);
				seekOffset = 0;
			}
			adasDialog.show();
			baseLineView.setVisibility(View.VISIBLE);
		} else {
			baseLineView.setVisibility(View.GONE);
			headView.setLeftStr(R.string.adas_regulate_title);
		}
	}

	private void showTipsDialog() {
		// Suppressed by either the dialog's static flag or the persisted setting. The dialog is
		// created once.
		if (TipsWithCheckDialog.dontShowAgain || DeviceSettings.isTipsDismissed(context))
			return;
		if (tipsDialog == null) {
			tipsDialog = new TipsWithCheckDialog(context);
		}
		tipsDialog.show();
	}

	private void syncDeviceTime(int configVersion) {
		// Versions 3 and above get epoch seconds plus the zone offset in seconds, so UTC+8 sends
		// 28800. Older devices get local date fields. The month is incremented because
		// Calendar.MONTH is zero-based.
		if (configVersion >= 3) {
			long time = System.currentTimeMillis();
			TimeZone timeZone = TimeZone.getDefault();
			int offset = timeZone.getOffset(time) / 1000;
			time = time / 1000;
			byte[] content = UNIOCtrlDefs.AW_cdr_set_net_time.combindContent(time, offset);
			CCGlobal.sendIOCtrlMsgToDevs(new IOCtrlMessage(CCGlobal.deviceSid, 41144,
					content, UNIOCtrlDefs.AW_cdr_set_net_time.getTotalSize()));
		} else {
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);

			byte[] content = UNIOCtrlDefs.AW_cdr_set_time.combindContent(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), hour, minute, second);
			CCGlobal.sendIOCtrlMsgToDevs(new IOCtrlMessage(CCGlobal.deviceSid, 40977,
					content, UNIOCtrlDefs.AW_cdr_set_time.getTotalSize()));
		}
	}

	/**
	 * Runs while videoShowing is still set, so stopVideoStream actually sends the stop before
	 * onDeviceDisconnected clears the flags.
	 */
	private void resetOnDisconnect() {
		if (CCGlobal.device != null) {
			if (isRecording) {
				CCGlobal.device.setRecord_switch(0);
				updateRecordButton(0);
				showRecordingIndicator(false);
			}
			stopVideoStream();
			dismissLanOptDialog();
		}
	}

	/**
	 * Order matters: resetOnDisconnect stops the stream before the state flags are cleared. The
	 * screen then returns to the search view, trip and OBD state are reset, portrait is requested
	 * if in landscape, and the download queue is emptied.
	 */
	public void onDeviceDisconnected(boolean showTips) {
		if (showTips) {
			ToastUtils.show(R.string.toast_device_disconnect, false);
		}
		resetOnDisconnect();
		headView.setCenterStr(R.string.aidirve_device_connect_title);
		headView.setRightDetialVisible(View.INVISIBLE);
		headView.setLeftDetialVisible(View.INVISIBLE);
		videoParentView.setVisibility(View.GONE);
		changeCameraView.setVisibility(View.GONE);
		changeOrientationView.setVisibility(View.GONE);
		adasRegulateView.setVisibility(View.GONE);
		carSpeedView.setVisibility(View.GONE);
		rotateSpeedView.setVisibility(View.GONE);
		carSpeedView.setProgress(0);
		rotateSpeedView.setProgress(0);
		baseLineView.setVisibility(View.GONE);
		showRecordingIndicator(false);
		slideSeekBar.setVisibility(View.GONE);
		thumbView.setImageResource(R.drawable.btn_enter_media);
		thumbView.setTag(null);

		if (adasDialog != null && adasDialog.isShowing()) adasDialog.dismiss();
		resetConnectState();
		searchCount = 0;
		obdWatermark = null;
		deviceConnected = false;
		CCGlobal.isOffLineMode = true;
		CCGlobal.isViewDevice = false;
		videoShowing = false;
		streamStarting = false;
		streamStopping = false;
		isRecording = false;
		tripId = 0L;
		lastTripResponseTime = 0;
		if (videoViewHelper != null) {
			videoViewHelper.setVideoViewShow(false);
			videoViewHelper.setVideoViewListener(null);
		}
		recordButton.setImageResource(R.mipmap.icon_video_start);
		capturePhotoButton.setImageResource(R.mipmap.icon_video_take_photo_pressed);
		if (!isPortrait) toggleOrientation();
		DownloadQueue.getInstance().clear();
		RecordQualityOptions.release();
	}

	@Override
	public void videoViewShow() {
		if (!CCGlobal.isOffLineMode) {
			handler.removeMessages(MSG_VIDEO_TIMEOUT);
			handler.sendEmptyMessage(MSG_VIEW_DEVICE);
			videoShowing = true;
			streamStarting = false;
			requestTripAndSync(1);
		}
	}

	@Override
	public void videoViewEnd() {
		// Clears all stream flags so that a later startVideoStream is no longer held back by
		// streamStopping.
		videoShowing = false;
		streamStarting = streamStopping = false;
	}

	@Override
	public void videoViewShowing() {
		streamStarting = false;
	}

	@Override
	public void videoViewShotCutEnd() {

	}

	@Override
	public void onFileListLoaded() {
		if (downloadManager != null) {
			// The list is read on the callback's thread and handed to DownloadQueue on the UI
			// thread. The listener unregisters after the first delivery.
			final List<X1File> downloads = downloadManager.getFileList();
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DownloadQueue.getInstance().addFiles(downloads);
				}
			});
			downloadManager.unregister(TAG);
		}
	}

	@Override
	public void onFileListFailed() {
		if (downloadManager != null) {
			downloadManager.unregister(TAG);
		}
	}

	@Override
	protected String getLogTag() {
		return TAG;
	}
}
