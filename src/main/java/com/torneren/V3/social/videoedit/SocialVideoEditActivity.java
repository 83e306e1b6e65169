/*
 * Lets the user trim a video with a range seekbar, mute it or pick background music, then builds
 * the output and hands it to SocialEditVideoActivity. loadVideo hands the file to the player
 * fragment and VideoEditHelper, which reports the length through onDurationReady; the seekbar
 * callbacks then keep clipStartMs and clipEndMs. "Next" either forwards the whole file or first
 * runs MergeTask, which cuts the range with VideoEditor.clip. The result goes through startMerge,
 * where ClipTask adds music or mutes and writes the publish file while ProgressTask polls
 * progressCalculator. All three tasks share one loadingDialog, and videoPath and thumbName change
 * as results arrive.
 */
package com.torneren.V3.social.videoedit;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.dialog.ConfirmDialog;
import com.torneren.V3.dialog.LoadingProgressDialog;
import com.torneren.V3.player.TornerenVideoPlayer;
import com.torneren.V3.social.SocialEditVideoActivity;
import com.torneren.V3.social.VideoLayoutFragment;
import com.torneren.V3.social.adapter.PlaybackControl;
import com.torneren.V3.social.widget.VideoClipView;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.common.FileListCache;
import com.torneren.V3.util.FileNameUtil;
import com.torneren.V3.util.FileUtils;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.util.TaskExecutor;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.netcompss.ffmpeg4android.ProgressCalculator;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as its own listener for clicks, player events, the music list and the range seekbar, so
 * every callback works on the shared fields below.
 */
public class SocialVideoEditActivity extends TornerenBaseActivity implements
		View.OnClickListener, TornerenVideoPlayer.PlayerListener, PlaybackControl,
		VideoEditHelper.EditListener, OnRangeSeekbarChangeListener,
		OnRangeSeekbarFinalValueListener {

	/**
	 * Intent extra holding the source video path; initData closes the activity when it is missing
	 * or empty.
	 */
	public static final String VIDEO_PATH_KEY = "SocialVideoEditActivity.video.path";

	/**
	 * Full length in milliseconds; onNextClick compares clipEndMs against it to tell whether the
	 * range was left untouched.
	 */
	private long videoDurationMs;
	/**
	 * Committed start of the range in milliseconds, set only by finalValue once a drag ends;
	 * loadVideo resets it and clipEndMs to 0 until the duration arrives.
	 */
	private long clipStartMs;
	private long clipEndMs;

	/** 设备来源 */
	private String devType = "1";
	/**
	 * Currently loaded file. A cut made without "next" replaces it, and ClipTask sets it to the
	 * final output before leaving.
	 */
	private String videoPath;
	/** 视频封面图文件名称 */
	private String thumbName;

	private VideoLayoutFragment videoFragment;
	private VideoClipView clipView;
	private TextView startTimeView;
	private TextView endTimeView;
	private TextView durationView;

	private RecyclerView musicListView;
	private BgMusicAdapter bgMusicAdapter;

	private CheckedTextView muteCheckView;

	/**
	 * MergeTask cuts the selected range, ClipTask applies music or mute and writes the publish
	 * file, and ProgressTask drives the loading dialog from progressCalculator; each is cancelled
	 * before a new one of its kind starts.
	 */
	private MergeTask mergeTask;
	private ClipTask clipTask;
	private ProgressTask progressTask;
	private LoadingProgressDialog loadingDialog;
	private ConfirmDialog confirmDialog;
	private MediaPlayer mediaPlayer;
	private ProgressCalculator progressCalculator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_clip_merge);
		initViews();
		initData();
	}

	private void initViews() {
		TornerenHeadView headView = ViewUtils.findView(this, R.id.head_view);
		headView.setLeftClickListener(this);
		headView.setRightClickListener(this);

		videoFragment = (VideoLayoutFragment) getSupportFragmentManager()
				.findFragmentById(R.id.eidt_video_fragment);
		videoFragment.setPlayerListener(this);

		startTimeView = ViewUtils.findView(this, R.id.clip_start_time);
		durationView = ViewUtils.findView(this, R.id.clip_duration_time);
		endTimeView = ViewUtils.findView(this, R.id.clip_end_time);

		clipView = ViewUtils.findView(this, R.id.edit_video_seek_bar);

		muteCheckView = ViewUtils.findView(this, R.id.video_mute_view);
		muteCheckView.setCheckMarkDrawable(R.drawable.bg_check_box);
		muteCheckView.setOnClickListener(this);

		ViewUtils.setClickListener(this, R.id.video_merge, this);
		ViewUtils.setClickListener(this, R.id.video_clip, this);

		musicListView = ViewUtils.findView(this, R.id.video_acc_music);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		musicListView.setLayoutManager(layoutManager);
		bgMusicAdapter = new BgMusicAdapter(this);
		bgMusicAdapter.setItemClickListener(this);
		musicListView.setAdapter(bgMusicAdapter);
	}

	private void initData() {
		final String videoPath = getIntent().getStringExtra(VIDEO_PATH_KEY);
		if (StringUtils.isEmpty(videoPath)) {
			finish();
			return;
		}
		File file = new File(videoPath);
		// Initial cover name comes from the source file name; ClipTask overwrites it only when it
		// succeeds in creating a new thumbnail.
		thumbName = FileNameUtil.getThumbPath(file.getName());

		loadVideo(videoPath);
		parseDevType(videoPath);
		initProgressCalculator();
	}

	/** 初始化视频处理进度工具 */
	private void initProgressCalculator() {
		// ProgressTask polls this calculator built over vk.log in the app's private files
		// directory, resetting it before and after each run.
		String progressFilePath = getApplicationContext().getFilesDir()
				+ File.separator + "vk.log";
		progressCalculator = new ProgressCalculator(progressFilePath);
	}

	/**
	 * 根据视频文件名称解析设备来源
	 * 
	 * @param videoPath
	 *            视频文件路径
	 */
	private void parseDevType(String videoPath) {
		// fileName keeps the leading '/', so the positions tested below count that character too.
		final String fileName = videoPath.substring(videoPath.lastIndexOf("/"));
		final String prefix = "_";
		int index = fileName.lastIndexOf(prefix);
		// The device type is the single character after the last '_', read only when that '_' lies
		// beyond position 15. A non-positive result from ListUtils.parseInt restores the default "1".
		if (index > 15
				&& index < fileName.length()) {
			devType = fileName.substring(index + 1, index + 2);
			final int type = ListUtils.parseInt(devType);
			if (type <= 0)
				devType = "1";
		}
	}

	/** 加载视频文件 */
	private void loadVideo(String videoPath) {
		// Range is zeroed until onDurationReady sets the end to the new file's length, which makes
		// an older range never apply to a reloaded file.
		clipStartMs = 0;
		clipEndMs = 0;
		this.videoPath = videoPath;
		videoFragment.loadVideo(videoPath);
		// Results come back through onDurationReady or onFileError on the listener registered
		// next.
		VideoEditHelper.readDuration(clipView, videoPath);
		VideoEditHelper.setEditListener(this);
		clipView.apply();
	}

	/** 暂停视频回放 */
	private void stopPlayback() {
		if (videoFragment != null)
			videoFragment.pause();
		if (mediaPlayer != null)
			mediaPlayer.stop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed to the confirmation dialog and super is skipped, so the activity closes
		// only through that dialog's confirm button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left_button:
			showExitDialog();
			break;
		case R.id.head_right_tv:
			onNextClick();
			break;
		case R.id.video_clip:
			startClip(true, false);
			break;
		case R.id.video_merge:
			startClip(false, false);
			break;
		case R.id.video_mute_view:
			toggleMute();
			break;
		// The confirm dialog's two buttons report here because showExitDialog registers this
		// activity as their listener.
		case R.id.dialog_button_cancel:
			dismissDialog(confirmDialog);
			break;
		case R.id.dialog_button_confirm:
			discardAndFinish();
			break;
		default:
			break;
		}
	}

	/** 删除裁剪生成的视频文件并关闭页面 */
	private void discardAndFinish() {
		// Only a path containing "clip-" is deleted, so the caller's original file is left alone
		// when nothing was cut.
		if (!StringUtils.isEmpty(videoPath) && videoPath.contains("clip-")) {
			FileUtils.deleteFile(videoPath);
		}
		dismissDialog(confirmDialog);
		finish();
	}

	private void onNextClick() {
		stopPlayback();
		// Example: a range of 2000–35000 ms gives 33 s, above 30.2, so a toast is shown and
		// nothing is processed.
		float clipDuration = (clipEndMs - clipStartMs) / 1000f;
		if (clipDuration > 30.2F) {
			// 视频长度大于30s
			ToastUtils.show(R.string.social_video_edit_error, false);
			return;
		}
		// A full range skips the cut and sends the loaded file straight to startMerge; otherwise
		// MergeTask cuts first and then calls startMerge itself.
		if (clipStartMs == 0 && clipEndMs == videoDurationMs) {
			// 未裁剪，直接使用原始视频
			startMerge(videoPath);
		} else {
			// 裁剪后直接使用
			startClip(true, true);
		}
	}

	/** 打开视频编辑页 */
	private void openSocialEdit(final String videoPath) {
		// The next screen receives a one-item list, a maximum of 1, the parsed device type and the
		// current cover name; this screen then finishes.
		final ArrayList<String> paths = FileListCache.newArrayList();
		paths.add(videoPath);
		final Intent intent = new Intent(this, SocialEditVideoActivity.class);
		intent.putExtra("list", paths);
		intent.putExtra("max", 1);
		intent.putExtra("devType", devType);
		intent.putExtra("thumb", thumbName);
		startActivity(intent);
		finish();
	}

	private void startMerge(final String videoPath) {
		cancelTask(clipTask);
		cancelTask(progressTask);
		stopPlayback();
		clipTask = new ClipTask(videoPath);
		// ClipTask reads the mute box state as params[0], taken on the UI thread before the task
		// starts.
		TaskExecutor.execute(clipTask, new Boolean[] { muteCheckView.isChecked() });
		progressTask = new ProgressTask();
		TaskExecutor.execute(progressTask, new Void[0]);
	}

	/** 停止异步任务 */
	private void cancelTask(AsyncTask<?, ?, ?> task) {
		if (task != null)
			task.cancel(true);
	}

	/** 视频声音开关 */
	private void toggleMute() {
		muteCheckView.toggle();
		final boolean checked = muteCheckView.isChecked();
		if (videoFragment != null)
			videoFragment.setMute(checked);
		// Unchecking mute also stops and deselects background music, so the video's own sound and
		// a track never play together.
		if (!checked) {
			if (mediaPlayer != null)
				mediaPlayer.stop();
			if (bgMusicAdapter != null)
				bgMusicAdapter.clearSelection();
		}
	}

	private boolean isClipRangeValid(boolean clipLast) {
		// A full range gives false with no cut. Example with 20000 ms and range 3000–15000:
		// clipLast true measures 12 s, and false measures the parts outside, 3 + 5 = 8 s; both
		// pass 5.1.
		boolean saveVideo = !(clipStartMs <= 0 && clipEndMs >= videoDurationMs);
		float duration = clipLast ? clipEndMs - clipStartMs : clipStartMs
				+ (videoDurationMs - clipEndMs);
		duration /= 1000f;
		final boolean isLongEnough = duration > 5.1F;
		if (!isLongEnough) {
			ToastUtils.show(R.string.social_video_edit_error, false);
		}
		return saveVideo && isLongEnough;
	}

	private void startClip(boolean clipLast, boolean clipOnly) {
		if (!isClipRangeValid(clipLast))
			return;
		// Only a new MergeTask cancels the previous one; the user-facing cut and "next" share this
		// path.
		cancelTask(mergeTask);
		stopPlayback();
		mergeTask = new MergeTask(clipOnly);
		TaskExecutor.execute(mergeTask, new Boolean[] { clipLast, clipOnly });
	}

	@Override
	public void onDurationReady(long duration) {
		videoDurationMs = duration;
		clipEndMs = duration;
		if (clipView != null) {
			float maxValue = duration;
			clipView.setMaxValue(maxValue);
			clipView.setMaxStartValue(maxValue);
			// The gap is 100000 divided by the duration, e.g. 5 for a 20000 ms video.
			clipView.setGap(100000.0F / maxValue);
		}
		// Listener registration is posted to the UI thread, so drag callbacks start only after the
		// range bounds are set.
		runOnUiThread(seekBarInitRunnable);
	}

	private Runnable seekBarInitRunnable = new Runnable() {
		@Override
		public void run() {
			if (clipView != null) {
				clipView.setOnRangeSeekbarChangeListener(SocialVideoEditActivity.this);
				clipView.setOnRangeSeekbarFinalValueListener(SocialVideoEditActivity.this);
			}
		}
	};

	@Override
	public void onFileError() {
		runOnUiThread(fileErrorRunnable);
	}

	private Runnable fileErrorRunnable = new Runnable() {
		@Override
		public void run() {
			ToastUtils.show(R.string.social_video_file_error, false);
			finish();
		}
	};

	@Override
	public void valueChanged(Number min, Number max) {
		// Seekbar values are cast to Long, matching the long duration given to setMaxValue.
		final long minPos = (Long) min;
		final long maxPos = (Long) max;
		final float startTime = minPos / 1000f;
		final float endTime = maxPos / 1000f;
		final float duration = (maxPos - minPos) / 1000f;
		startTimeView.setText(FileNameUtil.formatTime((long) (startTime * 1000), 1));
		endTimeView.setText(FileNameUtil.formatTime((long) (endTime * 1000), 1));
		durationView.setText(FileNameUtil.formatTime((long) (duration * 1000), 1));
		if (videoFragment != null) {
			// Dragging the start thumb previews the frame under it; dragging only the end thumb
			// leaves the preview where it is.
			if (clipStartMs != minPos)
				videoFragment.previewAt(minPos);
		}
	}

	@Override
	public void finalValue(Number min, Number max) {
		if (videoFragment != null) {
			final long minPos = (Long) min;
			final long maxPos = (Long) max;
			// One bound is committed per call, the start first: if both moved, clipEndMs keeps its
			// old value until a later call.
			if (minPos != clipStartMs) {
				clipStartMs = minPos;
				videoFragment.seekTo(minPos);
			} else if (maxPos != clipEndMs) {
				clipEndMs = maxPos;
				videoFragment.seekTo(maxPos);
			}
		}
	}

	@Override
	public void onItemClick(View v, int position) {
		// Any item past position 0 checks mute and restarts the preview from 0; position 0
		// unchecks it. The track itself is started separately by onBgMusicSelected.
		setMuteChecked(position > 0);
	}

	private void setMuteChecked(boolean checked) {
		muteCheckView.setChecked(checked);
		if (videoFragment != null) {
			videoFragment.setMute(checked);
			videoFragment.previewAt(0L);
			videoFragment.play();
		}
	}

	/**
	 * The previous player is always released first, so at most one looping track exists.
	 */
	private void playBgMusic(int resId) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// A resId of 0 or less only ends the current track.
		if (resId > 0) {
			// MediaPlayer.create returns null when the resource cannot be prepared, which leads to
			// the error toast.
			mediaPlayer = MediaPlayer.create(this, resId);
			if (mediaPlayer != null) {
				mediaPlayer.setLooping(true);
				mediaPlayer.start();
			} else {
				ToastUtils.show(R.string.social_video_mediaplayer_error, false);
			}
		}
	}

	@Override
	public void onBgMusicSelected() {
		playBgMusic(bgMusicAdapter.getSelectedTrack());
	}

	private void showLoading() {
		// No-op while finishing or already showing; progress is reset to 0 only when the dialog is
		// newly shown, which ProgressTask relies on.
		if (SocialVideoEditActivity.this.isFinishing())
			return;
		if (loadingDialog != null && loadingDialog.isShowing())
			return;
		if (loadingDialog == null)
			loadingDialog = new LoadingProgressDialog(this);

		loadingDialog.show();
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setMessage(R.string.social_video_editing);
		loadingDialog.setProgressValue(0);
	}

	private void showExitDialog() {
		if (SocialVideoEditActivity.this.isFinishing())
			return;
		if (confirmDialog != null && confirmDialog.isShowing())
			return;
		if (confirmDialog == null)
			confirmDialog = new ConfirmDialog(this);
		// Playback pauses before the dialog opens, and since it cannot be cancelled, only its two
		// buttons close it.
		stopPlayback();
		confirmDialog.show();
		confirmDialog.setCanceledOnTouchOutside(false);
		confirmDialog.setCancelable(false);
		confirmDialog.setMessage(R.string.social_video_edit_tips);
		confirmDialog.setOnConfirmClickListener(this);
		confirmDialog.setOnCancelClickListener(this);
	}

	private void dismissDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	/**
	 * 更新加载进度对话进度
	 * 
	 * @param progress
	 *            进度值
	 */
	private void updateLoadingProgress(int progress) {
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.setProgressValue(progress);
	}

	/**
	 * The flag is true only from onNextClick. In that case the result feeds startMerge and the
	 * dialog is held at 5 (no result closes it); otherwise the cut file replaces the loaded video.
	 */
	private class MergeTask extends AsyncTask<Boolean, Void, String> {

		private boolean clipOnly = false;

		public MergeTask(boolean clipOnly) {
			this.clipOnly = clipOnly;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
			if (clipOnly)
				updateLoadingProgress(0);
		}

		@Override
		protected String doInBackground(Boolean... params) {
			return mergeInBackground(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onMergeResult(result);
		}

		protected String mergeInBackground(Boolean... params) {
			// Needs both flags, clipLast and clipOnly; fewer, or a cancel before starting, yields
			// null, which closes the dialog without result.
			if (params == null || params.length < 2 || isCancelled())
				return null;
			// Bounds are converted from milliseconds to seconds, e.g. 3000 ms becomes 3.0.
			final double start = clipStartMs / 1000f;
			final double end = clipEndMs / 1000f;
			try {
				// clipLast is passed as the last argument; an IllegalArgumentException from the
				// cut yields null.
				return VideoEditor.clip(CCGlobal.CACHE_DIR, videoPath, start, end, params[0]);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onMergeResult(String path) {
			super.onPostExecute(path);
			if (clipOnly && !isCancelled() && !StringUtils.isEmpty(path))
				updateLoadingProgress(5);
			else
				dismissDialog(loadingDialog);
			if (!StringUtils.isEmpty(path) && !isCancelled()) {
				if (clipOnly) {
					startMerge(path);
				} else {
					// Loading the cut file resets the range to the new file's full length, so
					// further edits apply to the cut result.
					loadVideo(path);
				}
			}
		}
	}

	private class ClipTask extends AsyncTask<Boolean, Void, String> {
		private String sourcePath;

		@Override
		protected String doInBackground(Boolean... params) {
			return clipInBackground(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onClipResult(result);
		}

		public ClipTask(String sourcePath) {
			this.sourcePath = sourcePath;
		}

		protected String clipInBackground(Boolean... params) {
			String clipPath = sourcePath;
			// A selected track takes precedence over muting; with neither, the file goes on
			// unchanged.
			if (bgMusicAdapter.isTrackSelected()) {
				clipPath = VideoEditor.addMusic(CCGlobal.CACHE_DIR, clipPath, bgMusicAdapter.getSelectedTrack());
			} else if (params[0])
				clipPath = VideoEditor.mute(CCGlobal.CACHE_DIR, clipPath);

			if (!isCancelled()) {
				// When writeForPublish returns a file, that file becomes the result; otherwise the
				// music or mute output is used as is.
				File thumbFile = VideoEditor.writeForPublish(CCGlobal.CACHE_DIR, clipPath);
				if (thumbFile != null) {
					clipPath = thumbFile.getAbsolutePath();
					final String thumbName = FileNameUtil
							.getThumbPath(thumbFile.getName());
					// The activity's cover name changes only if thumbnail creation reports
					// success.
					if (FileUtils.createVideoThumbnail(thumbName, clipPath))
						SocialVideoEditActivity.this.thumbName = thumbName;
				}

			}
			// A cancel returns "", which onClipResult treats the same as no result.
			return isCancelled() ? "" : clipPath;
		}

		protected void onClipResult(String path) {
			super.onPostExecute(path);
			// The shared dialog closes here even if ProgressTask is still polling.
			dismissDialog(loadingDialog);
			if (!StringUtils.isEmpty(path) && !isCancelled()) {
				SocialVideoEditActivity.this.videoPath = path;
				openSocialEdit(path);
			}
		}
	}

	private class ProgressTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Set in onPreExecute: true when no earlier step has advanced the dialog.
		 */
		private boolean isIndeterminate = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
			// isIndeterminate is true when loadingDialog.getProgressValue() is not positive. Only then is
			// progress reset to 0, and reported values are left unscaled.
			isIndeterminate = loadingDialog.getProgressValue() <= 0;
			progressCalculator.initCalcParamsForNextInter();
			if (isIndeterminate)
				updateLoadingProgress(0);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return pollProgress(params);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateProgress(progress);
		}

		protected void updateProgress(Integer... progress) {
			super.onProgressUpdate(progress);
			if (loadingDialog != null && loadingDialog.isShowing()) {
				final int bottom = 5;
				int p = progress[0];

				if (!isIndeterminate) {
					// After a cut the dialog starts at 5, so 0–100 maps into 5–100: 50 becomes 47
					// + 5 = 52, and 100 becomes 95 + 5 = 100.
					p = (int) (p * 0.95) + bottom;
				}
				loadingDialog.setProgressValue(p);
			}
		}

		protected Void pollProgress(Void... params) {
			try {
				int progress;
				do {
					if (isCancelled())
						return null;
					// Polls every 200 ms until the calculator reaches 100 or the task is
					// cancelled.
					Thread.sleep(200);
					progress = progressCalculator.calcProgress();
					Logger.debug("progress = " + progress);
					// Readings of 0 or above 100 are not published, so the bar never moves
					// backwards to 0 mid-run.
					if (progress != 0 && progress <= 100)
						publishProgress(progress);
				} while (!isCancelled() && progress < 100);
				progressCalculator.initCalcParamsForNextInter();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopPlayback();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the music player, detaches the range listeners so late drag events stop
		// reaching this activity, and clears the listener handed to VideoEditHelper in loadVideo.
		cancelTask(progressTask);
		if (mediaPlayer != null)
			mediaPlayer.release();
		if (clipView != null) {
			clipView.setOnRangeSeekbarChangeListener(null);
			clipView.setOnRangeSeekbarFinalValueListener(null);
			clipView = null;
		}
		if (videoFragment != null)
			videoFragment.release();
		VideoEditHelper.setEditListener(null);
		GSYVideoPlayer.releaseAllVideos();
	}

	@Override
	public void pauseMusic() {
		if (mediaPlayer != null)
			mediaPlayer.pause();
	}

	@Override
	public void stopMusic() {
		if (mediaPlayer != null)
			mediaPlayer.stop();
	}

	@Override
	public void onMusicEnded() {
		if (mediaPlayer != null)
			mediaPlayer.stop();
	}

	@Override
	public void onPlaybackCleared() {
	}

}
