/*
 * Lets the user pick photos or one video from device storage and hand them on, moving between a
 * folder list, an item grid and a preview that are all fragments placed in R.id.content. onCreate
 * fills the shared items list from the app's directories, then posts a message through a
 * weak-reference handler, and dispatchMessage shows the folder or grid fragment. Item clicks
 * toggle paths in selectedPaths, which the preview and finish read. The step field records the
 * visible screen and drives stepBack and onBackPressed. finish decides whether to return the
 * selection, open an editor or simply close.
 */
package com.torneren.V3.social;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneren.V3.TornerenBaseActivity;
import com.torneren.V3.R;
import com.torneren.V3.model.X1File;
import com.torneren.V3.social.model.ImageFolder;
import com.torneren.V3.social.model.SocialShareItem;
import com.torneren.V3.social.videoedit.SocialVideoEditActivity;
import com.torneren.V3.util.ListUtils;
import com.torneren.V3.util.ViewUtils;
import com.torneren.V3.util.FileNameUtil;
import com.torneren.V3.util.common.CursorUtil;
import com.torneren.V3.util.common.FileListCache;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.TornerenHeadView;
import com.torneren.V3.widget.ToastUtils;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;
import com.meltelin.un.tool.util.CCGlobal;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class PhotoSelectorActivity extends TornerenBaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed activity reachable; a
	 * message handled after the activity is collected is dropped.
	 */
	private static class WeakHandler extends Handler {
		private final WeakReference<PhotoSelectorActivity> activityRef;

		private WeakHandler(PhotoSelectorActivity activity) {
			activityRef = new WeakReference<PhotoSelectorActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PhotoSelectorActivity activity = activityRef.get();
			if (activity != null) {
				activity.dispatchMessage(msg);
			}
		}
	}

	private static final int MSG_FOLDERS_READY = 0;
	private static final int MSG_PHOTOS_READY = 1;

	/**
	 * The values are consecutive, so step += 1 and step -= 1 move between neighbouring screens,
	 * and stepBack depends on that order.
	 */
	private static final int STEP_FOLDERS = 0;
	private static final int STEP_PHOTOS = 1;
	private static final int STEP_PREVIEW = 2;

	/**
	 * Values of the "type" extra; any other value goes through the photo branches, because most
	 * checks only compare against VIDEO_TYPE.
	 */
	public static final int PHOTO_TYPE = 1;
	public static final int VIDEO_TYPE = 2;

	private FolderListFragment folderFragment;
	private PhotoListFragment photoFragment;
    private Fragment previewFragment;
	private RelativeLayout tipLayout;
	private LinearLayout bottomLayout;
	private TextView previewButton;
	private TextView finishButton;
	private TextView selectCountView;
	private TornerenHeadView headView;

	private ArrayList<ImageFolder> folders;
	/**
	 * Shared by every loader and indexed by position in onItemClick, so it must match the list the
	 * grid fragment shows; loadPhotos and loadCameraPhotos clear it first, loadVideos only
	 * appends.
	 */
	private ArrayList<SocialShareItem> items = new ArrayList<>();
	/**
	 * Null or empty means nothing to pass on; the close actions set it to null before calling
	 * finish so that finish only closes.
	 */
	private ArrayList<String> selectedPaths;
	/**
	 * Set by loadCameraFolder with a trailing slash and stays null until folders are loaded;
	 * folder clicks compare against it.
	 */
	private String cameraDir;

	private int step;
	private int type;

	/**
	 * True only when the caller passed a non-empty list, which makes finish return the selection
	 * instead of opening the photo editor.
	 */
	private boolean returnResult = false;
	/**
	 * An empty fileDir means item file names are already absolute paths, as loadFiles stores them;
	 * for the camera folder both hold the camera directory and prefix the display name.
	 */
	private String fileDir;
	private String coverDir;

	private final WeakHandler handler = new WeakHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_photo_selector);
		initViews();
		bindListeners();
		// Grid is the default screen; loadPhotos can still switch to the folder step when the app
		// photo directory yields nothing.
		step = STEP_PHOTOS;
		// A caller that passes a non-empty "list" gets the selection back through setResult. A
		// null list starts a new empty one. An empty list stays empty, and the activity then
		// opens the editor instead of returning a result.
		type = getIntent().getIntExtra("type", PHOTO_TYPE);
		selectedPaths = getIntent().getStringArrayListExtra("list");
		if (!ListUtils.isEmpty(selectedPaths)) {
			// Needs the views from initViews, so it must stay after that call.
			refreshSelectState();
			returnResult = true;
		} else if (selectedPaths == null) {
			selectedPaths = FileListCache.newArrayList();
		}
		setupTitle();
		// The first load reads only app directories, whose entries are absolute paths, so no
		// prefix is needed yet.
		fileDir = "";
		coverDir = "";
		if (type == VIDEO_TYPE) {
			loadVideos();
		} else {
			loadPhotos();
		}
	}

	private void initViews() {
		headView = ViewUtils.findView(this, R.id.head_view);
		headView.setLeftClickListener(this);
		headView.setRightClickListener(this);
		tipLayout = (RelativeLayout) findViewById(R.id.layout_tip_photoSelector);
		bottomLayout = (LinearLayout) findViewById(R.id.id_bottomLayout);
		previewButton = (TextView) findViewById(R.id.btn_preview_photoSelect);
		previewButton.setEnabled(false);
		finishButton = (TextView) findViewById(R.id.tv_finish_photoSelect);
		finishButton.setSelected(false);
		selectCountView = (TextView) findViewById(R.id.tv_selectCount_photoSelect);
		selectCountView.setVisibility(View.GONE);
	}

	private void bindListeners() {
		findViewById(R.id.layout_finish_photoSelect).setOnClickListener(this);
		previewButton.setOnClickListener(this);
	}

	private void setupTitle() {
		if (type == VIDEO_TYPE) {
			headView.setCenterStr(R.string.social_shareVideo);
			headView.setRightDetialVisible(View.GONE);
		} else {
			headView.setCenterStr(R.string.social_sharePhoto);
		}
	}

	/**
	 * Hides every existing fragment, then either creates the requested one from a Bundle on first
	 * use or pushes the current dirs, items and selection into the existing instance before
	 * showing it.
	 */
	private void showStep(int index) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		hideFragments(transaction);
		switch (index) {
		case STEP_FOLDERS:
			if (folderFragment == null) {
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("list", folders);
				folderFragment = FolderListFragment.newInstance(bundle);
				folderFragment.setOnItemClickListener(this);
				transaction.add(R.id.content, folderFragment);
			} else {
				transaction.show(folderFragment);
			}
			break;
		case STEP_PHOTOS:
			if (photoFragment == null) {
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("list", items);
				bundle.putInt("type", type);
				bundle.putString("file_dir", fileDir);
				bundle.putString("cover_dir", coverDir);
				bundle.putStringArrayList("select", selectedPaths);
				photoFragment = PhotoListFragment.newInstance(bundle);
				photoFragment.setOnItemClickListener(this);
				transaction.add(R.id.content, photoFragment);
			} else {
				photoFragment.setDirs(coverDir, fileDir);
				photoFragment.setItems(items);
				photoFragment.setSelected(selectedPaths);
				transaction.show(photoFragment);
			}
			break;
		case STEP_PREVIEW:
			if (previewFragment == null) {
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("source", selectedPaths);
				bundle.putString("prefix", "file://");
				if(type == PHOTO_TYPE)
				{
					previewFragment = ImagePreviewFragment.newInstance(bundle);
				}else
				{
					bundle.putBoolean("autoplay", true);
					// The video preview receives the whole list but, on reuse, only the first
					// selected path is set.
					previewFragment = VideoLayoutFragment.newInstance(bundle);
				}
				// hideFragments cleared the visibility hint on every fragment, so the shown one is
				// marked visible again.
				previewFragment.setUserVisibleHint(true);
				transaction.add(R.id.content, previewFragment);
			} else {
				if(type == PHOTO_TYPE)
				{
					((ImagePreviewFragment)previewFragment).setSource(selectedPaths, "file://");
				}else
				{
					((VideoLayoutFragment)previewFragment).setVideoPath(selectedPaths.get(0));
				}
				previewFragment.setUserVisibleHint(true);
				transaction.show(previewFragment);
			}
			break;
		}
		transaction.commit();
	}

	private void hideFragments(FragmentTransaction transaction) {
		if (folderFragment != null) {
			folderFragment.setUserVisibleHint(false);
			transaction.hide(folderFragment);
		}
		if (photoFragment != null) {
			photoFragment.setUserVisibleHint(false);
			transaction.hide(photoFragment);
		}
        if(previewFragment != null)
        {
            previewFragment.setUserVisibleHint(false);
            transaction.hide(previewFragment);
        }
	}

	/**
	 * Without mounted external storage it shows a toast and leaves folders unchanged, so a later
	 * visit tries again. The camera folder is added before the app folder, and each is skipped
	 * when it has nothing to list.
	 */
	private void loadFolders() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			ToastUtils.show(R.string.tip_off_exter_storage, false);
			return;
		}
		folders = new ArrayList<>();
		loadCameraFolder();
		addFolder(CCGlobal.PHOTO_DIR);
	}

	/**
	 * Queries MediaStore for JPEG and PNG images under cameraDir, newest first, and keeps only
	 * display names, which onItemClick later prefixes with coverDir.
	 */
	private void loadCameraPhotos() {
		items.clear();

		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		final String[] projection = new String[] { MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DISPLAY_NAME };
		final String selection = MediaStore.Images.Media.DATA + " LIKE '" + cameraDir + "%' and "
				+ MediaStore.Images.Media.MIME_TYPE + " in (?,?) ";
		String[] selectionArgs = new String[] { "image/jpeg", "image/png" };
		final String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
		Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), uri, projection, selection, selectionArgs, sortOrder);
		// Returning without posting a message leaves the folder screen in place.
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			SocialShareItem item = new SocialShareItem();
			item.setFileName(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
			item.setCoverName(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
			// DATE_ADDED is stored in seconds; multiplying by 1000 gives milliseconds, for example
			// 1500000000 becomes 1500000000000.
			item.setCreateTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)) * 1000);
			items.add(item);
		}
		cursor.close();
		handler.sendEmptyMessage(MSG_PHOTOS_READY);
	}

	/**
	 * When the app photo directory has no entries, it switches to the folder step, hides the
	 * bottom bar and header action, loads folders once and posts the folder message instead.
	 */
	private void loadPhotos(){
		items.clear();
		loadFiles(CCGlobal.PHOTO_DIR);
		if (items.size() == 0) {
			step = STEP_FOLDERS;
			bottomLayout.setVisibility(View.GONE);
			headView.setRightDetialVisible(View.GONE);
			if (folders == null) {
				loadFolders();
			}
			handler.sendEmptyMessage(MSG_FOLDERS_READY);
			return;
		}
		handler.sendEmptyMessage(MSG_PHOTOS_READY);
	}

	/**
	 * Appends entries of the three directories in this order and in listFiles order, without
	 * clearing or sorting.
	 */
	private void loadVideos() {
		loadFiles(CCGlobal.WONDERFUL_DIR);
		loadFiles(CCGlobal.SOS_DIR);
		loadFiles(CCGlobal.VIDEO_DIR);
		handler.sendEmptyMessage(MSG_PHOTOS_READY);
	}

	private void refreshSelectState() {
		if (selectedPaths.size() > 0) {
			finishButton.setSelected(true);
			selectCountView.setText(String.valueOf(selectedPaths.size()));
			selectCountView.setVisibility(View.VISIBLE);
			previewButton.setEnabled(true);
		} else {
			finishButton.setSelected(false);
			selectCountView.setVisibility(View.GONE);
			previewButton.setEnabled(false);
		}
	}

	/**
	 * Runs when the queued message is handled, after onCreate has returned, so the views exist.
	 */
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case MSG_FOLDERS_READY:
			tipLayout.setVisibility(View.GONE);
			showStep(STEP_FOLDERS);
			break;
		case MSG_PHOTOS_READY:
			tipLayout.setVisibility(View.GONE);
			showStep(STEP_PHOTOS);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left_button:
			onBackPressed();
			break;
		// Drops the selection so finish just closes without opening an editor or returning a
		// result.
		case R.id.head_right_tv:
			selectedPaths = null;
			finish();
			break;
		case R.id.btn_preview_photoSelect:
			// From STEP_PHOTOS this gives STEP_PREVIEW; the preview button stays hidden until
			// stepBack restores it.
			step += 1;
			previewButton.setVisibility(View.GONE);
            if (type == VIDEO_TYPE) {
                headView.setRightDetialVisible(View.VISIBLE);
            }
			showStep(STEP_PREVIEW);
			break;
		case R.id.layout_finish_photoSelect:
			finish();
			break;
		}
	}

	/**
	 * Moves one screen back. From preview (2) to grid (1) it shows the preview button again, and
	 * for video it hides the header action. From grid (1) to folders (0) it hides the bottom bar
	 * and loads folders if they were never loaded.
	 */
	private void stepBack() {
		headView.setRightDetialVisible(View.VISIBLE);
		if (step == STEP_PREVIEW) {
			previewButton.setVisibility(View.VISIBLE);
		}
		step -= 1;

		if (step == STEP_FOLDERS || (type == VIDEO_TYPE && step == STEP_PHOTOS)) {
			headView.setRightDetialVisible(View.GONE);
		}

		if (step == STEP_FOLDERS) {
			bottomLayout.setVisibility(View.GONE);
		} else {
			bottomLayout.setVisibility(View.VISIBLE);
		}

		switch (step) {
		case STEP_FOLDERS:
			if (folders == null) {
				loadFolders();
			}
			handler.sendEmptyMessage(MSG_FOLDERS_READY);
			break;
		case STEP_PHOTOS:
			showStep(STEP_PHOTOS);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(type == PHOTO_TYPE)
        {
            headView.setRightDetialVisible(View.VISIBLE);
        }
		// The camera folder is listed first when it was found, then the app folder, matching the
		// order in loadFolders.
		if (step == STEP_FOLDERS) {
			bottomLayout.setVisibility(View.VISIBLE);
			// A folder whose dir equals cameraDir maps to case 0; any other folder maps to case 1
			// and reloads the app photo directory.
			switch (folders.get(position).getDir().equals(cameraDir) ? 0 : 1){
				case 0:
					// Stored without the trailing slash; onItemClick adds File.separator, so a
					// display name "a.jpg" becomes the camera directory followed by "/a.jpg".
					fileDir = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
					coverDir = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
					loadCameraPhotos();
					break;
				case 1:
					fileDir = "";
					coverDir = "";
					loadPhotos();
					break;
			}
			// Moves to the grid step; the message posted by the loader then shows the grid.
			step += 1;
		} else if (step == STEP_PHOTOS) {
			if (selectedPaths == null) {
				selectedPaths = new ArrayList<>();
			}
			// gallery items carry only a display name, so prefix their directory
			String itemPath = "";
			if(!StringUtils.isEmpty(fileDir))
			{
				itemPath = coverDir;
				itemPath += File.separator;
			}
			itemPath += items.get(position).getFileName();
			// Paths are compared with String equality, so tapping the same item again removes it.
			if (selectedPaths.contains(itemPath)) {
				selectedPaths.remove(itemPath);
			} else {
				selectedPaths.add(itemPath);
			}
			refreshSelectState();
		}
	}

	@Override
	public void onBackPressed() {
		// Each type's first screen closes the activity without a result: videos start at the grid,
		// photos at the folder list.
		if ((type == VIDEO_TYPE && step == STEP_PHOTOS) || (type == PHOTO_TYPE && step == STEP_FOLDERS)) {
			selectedPaths = null;
			finish();
		} else {
			stepBack();
		}
	}

	@Override
	public void finish() {
		if (ListUtils.isEmpty(selectedPaths)) {
			super.finish();
			return;
		}
		if (type == VIDEO_TYPE) {
			Intent intent = new Intent(PhotoSelectorActivity.this, SocialVideoEditActivity.class);
			intent.putExtra(SocialVideoEditActivity.VIDEO_PATH_KEY, selectedPaths.get(0));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivity(intent);
		} else {
			if (returnResult) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("list", selectedPaths);
				setResult(RESULT_OK, intent);
			} else {
				Intent intent = new Intent(PhotoSelectorActivity.this, SocialEditPhotoActivity.class);
				intent.putStringArrayListExtra("list", selectedPaths);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
			}
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases players that the video preview may have started.
		GSYVideoPlayer.releaseAllVideos();
	}

	/**
	 * The COUNT(*) projection yields a single aggregate row; its count becomes the folder size and
	 * its DATA value becomes the cover path. The folder is added only when that row exists.
	 */
	private void loadCameraFolder() {
		cameraDir = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		final String[] projection = new String[] { "COUNT(*)", MediaStore.Images.ImageColumns.DATA };
		final String selection = MediaStore.Images.Media.DATA + " LIKE '" + cameraDir + "%' and "
				+ MediaStore.Images.Media.MIME_TYPE + " in (?,?) ";
		String[] selectionArgs = new String[] { "image/jpeg", "image/png" };
		final String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
		Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), uri, projection, selection, selectionArgs, sortOrder);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			ImageFolder folder = new ImageFolder();
			folder.setDir(cameraDir);
			folder.setImageCount(cursor.getInt(0));
			folder.setFirstImagePath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
			folder.setDirName(getString(R.string.gallery));
			folders.add(folder);
		}
		CursorUtil.closeQuietly(cursor);
	}

	/**
	 * Sorts entries by name in descending order, because right is compared to left, so files[0] is
	 * the last name alphabetically: "b.jpg" comes before "a.jpg" and becomes the cover. The count
	 * is every entry listFiles returns.
	 */
	private void addFolder(String folderDir) {
		File folder = new File(folderDir);
		File[] files = folder.exists() ? folder.listFiles() : null;
		if (!ListUtils.isEmpty(files)) {
			Arrays.sort(files, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareByName((File) o1, (File) o2);
				}

				public int compareByName(File left, File right) {
					// A null entry compares equal to anything, so the sort keeps it where it is
					// relative to others.
					if (left == null || right == null) {
						return 0;
					}
					return right.getName().compareTo(left.getName());
				}
			});
			ImageFolder imageFolder = new ImageFolder();
			imageFolder.setDir(folderDir);
			imageFolder.setImageCount(files.length);
			imageFolder.setFirstImagePath(files[0].getAbsolutePath());
			imageFolder.setDirName(getString(R.string.app_name));
			folders.add(imageFolder);
		}
	}

	/**
	 * Stores absolute paths as file names, which is why selection needs no directory prefix while
	 * fileDir is empty.
	 */
	private void loadFiles(String dir) {
		File folder = new File(dir);
		File[] files = folder.exists() ? folder.listFiles() : null;
		if (!ListUtils.isEmpty(files)) {
			for (File file : files) {
				X1File x1File = new X1File(file);
				// leftovers of unfinished downloads are removed
				if (file.getName().endsWith("DLTMP")) {
					file.delete();
				} else {
					SocialShareItem item = new SocialShareItem();
					item.setFileName(file.getAbsolutePath());
					item.setCoverName(getCoverPath(x1File));
					item.setCreateTime(x1File.getCreateTime());
					items.add(item);
				}
			}
		}
	}

	/**
	 * Files under DCIM/Camera use themselves as cover; any other file uses the thumbnail path that
	 * FileNameUtil derives from its name.
	 */
	private String getCoverPath(X1File file) {
		String path = file.getLocation();
		if (path.contains("DCIM/Camera")) {
			return "file:///" + path;
		} else {
			return "file:///" + FileNameUtil.getThumbPath(file.getName());
		}
	}
}
