/*
 * Lets the user browse storage volumes and pick one file, then returns its path as the activity
 * result. onCreate reads the extras. detectSDCardEnvironment then checks that storage is mounted,
 * and initAncestryPath builds the set of root paths that fillListView shows as the top level.
 * Clicking a folder goes through browseSDCard, which records it in mCurrentFile and refills
 * mDirectoryEntries with fillListView, or once with fillselectFileListView when a preselected path
 * was passed. Clicking a file passes a size check and a confirm dialog before result finishes with
 * it. Back walks up through upPreDirectory, which re-highlights the folder the user came from
 * (popped from mHLPostionList) and restores its scroll offset via getScrollPositionByPath; at a
 * root the root list is shown, and one more back closes the activity.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.FileListAdapter;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.model.MenuEntry;
import com.renlelia.gzb.utils.ComparatorUtils;
import com.renlelia.gzb.utils.FileManageUtils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class FileSelectActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra keys used both to read the request and to return the result; IS_PLAY is read in
     * onCreate and echoed back in result, and FILE_PATH carries the chosen file's path.
     */
    public static final String IS_PLAY = "is_play";
    public static final String FILE_PATH = "file_path";
    public static final String SELECTED_FILE_PATH = "";

    public static final String TAG = FileSelectActivity.class.getSimpleName();

    private TextView mFilePath;
    private ListView mFileList;
    private TextView mNoSDCardText;
    private boolean isSDCardExist;  //是否装有 sdcard

    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;

    // Directories
    private File mCurrentFile;
    /**
     * Entries shown in the list, in display order; the click handler reads them by position and
     * takes getSubtitle as the file path, so they must stay in step with the adapter.
     */
    private List<MenuEntry> mDirectoryEntries = new ArrayList<>();

    /**
     * Needed by the file-click size check, which calls contains on it; if the extra is absent that
     * call throws and the click handler's catch-all shows the empty layout.
     */
    private String mChatWithId;

    FileListAdapter mListAdapter;

    // Path label
    private String mPreviousPath;

    String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getPath();

    // Scroll
    private ArrayList<ScrollPositionItem> mListScrollPosition = new ArrayList<>();

    // Focus and highlight
    public int mHlPostion = -1;

    // Preparing to close for inexistence SDCard mode
    private boolean mPrepareToClose = false;

    // 顶层显示的根存储路径
    private Set<String> mAncestryPath = new HashSet<String>();

    /**
     * Stack of list positions clicked at each level; upPreDirectory pops the top one to highlight
     * the entry the user came back from.
     */
    private List<Integer> mHLPostionList = new ArrayList<>();

    /**
     * True when the caller asked for a file to share rather than send: it picks the toolbar title,
     * limits listings to files accepted by FileManageUtils.isWPSFileType, and is echoed back in
     * the result.
     */
    private boolean isSharePlay;

    /**
     * 选择文件路径
     */
    private String mSelectedFilePath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select);

        // Extras are read before initToolBar because the toolbar title depends on isSharePlay.
        Intent intent = getIntent();
        mSelectedFilePath = intent.getStringExtra(SELECTED_FILE_PATH);
        mChatWithId = intent.getStringExtra("chat_with_id");
        isSharePlay = intent.getBooleanExtra(IS_PLAY, false);

        initToolBar();
        // Views must be bound before detectSDCardEnvironment runs, since it toggles their
        // visibility and fills the list.
        initViews();
        setListeners();
        //加载数据
        detectSDCardEnvironment();
    }

    @Override
    protected void initViews() {
        mFileList = (ListView) getViewById(R.id.file_list);
        mFilePath = (TextView) getViewById(R.id.path_text);

        mNoSDCardText = (TextView) getViewById(R.id.no_sdcard_text);

        mEmptyLayout = (RelativeLayout) getViewById(R.id.empty_layout);
        mEmptyTextView = (TextView) getViewById(R.id.empty_textView);
        mEmptyTextView.setText(R.string.nofile);
    }

    @Override
    protected void setListeners() {
        mFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Any exception thrown while handling the click is caught below, and the list is
                // then hidden behind the empty layout.
                try {
                    MenuEntry menuEntry = mDirectoryEntries.get(position);
                    final String path = menuEntry.getSubtitle();
                    final File clickedFile = new File(path);
                    // 如果是文件夹，点击进入文件夹；否则，返回文件
                    if (clickedFile.isDirectory()) {
                        // The clicked position is pushed before navigating so that going back can
                        // re-highlight it.
                        mHLPostionList.add(position);

                        browseSDCard(clickedFile);
                        // The recursive size walk can be slow on large trees, so it runs on its
                        // own thread and posts the result to handler, which touches views on the
                        // main thread. A folder whose files total zero bytes, including one
                        // holding only empty subfolders, is shown as empty.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Message message = Message.obtain();
                                message.obj = getFileSize(clickedFile.getAbsoluteFile()) == 0;
                                handler.sendMessage(message);
                            }
                        }, "FileSelectActivity.setListeners").start();
                    } else {
                        mHLPostionList.add(position);

                        // 获取文件大小上限
                        String prefKey = mChatWithId.contains("jeconference")
                                ? "plugin.eim.virtualFS.chatRoomShared.maxUploadFileSize" :
                                "plugin.eim.virtualFS.offline.maxUploadFileSize";
                        // The upload limit comes from a general config key, chosen by whether the
                        // chat id contains "jeconference".
                        String property = SharePreHelper.getGeneralConfig(FileSelectActivity.this, prefKey);
                        // The default limit of 1073741824 bytes (1 GiB) applies when the config is
                        // empty or not a valid long. NumberFormatException is a subclass of
                        // IllegalArgumentException, so a value like "abc" is logged and the
                        // default is kept.
                        long maxSize = 1073741824L;
                        if (!TextUtils.isEmpty(property)) {
                            try {
                                maxSize = Long.valueOf(property);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                        // Example: with the default limit, a 1.5 GiB file takes the too-big branch
                        // and only an OK dialog is shown, while a file of exactly 1073741824 bytes
                        // passes.
                        if (clickedFile.length() > maxSize) {
                            String content = String.format(getResources().getString(R.string.too_big),
                                    FileManageUtils.convertSize(maxSize));
                            new MaterialDialog.Builder(FileSelectActivity.this)
                                    .theme(Theme.LIGHT)
                                    .title(getResources().getString(R.string.send_file_confirm_title))
                                    .content(content)
                                    .positiveText(R.string.ok)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            // Only the positive button of this dialog returns the file; cancelling
                            // leaves the user in the current folder.
                            String content = String.format(getResources().getString(R.string.send_file_confirm_content),
                                    clickedFile.getName());
                            new MaterialDialog.Builder(FileSelectActivity.this)
                                    .theme(Theme.LIGHT)
                                    .title(getResources().getString(R.string.send_file_confirm_title))
                                    .content(content)
                                    .positiveText(R.string.ok)
                                    .negativeText(R.string.cancel)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            dialog.dismiss();
                                            result(clickedFile);
                                        }

                                        @Override
                                        public void onNegative(MaterialDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    doIfFileEmpty(true);
                }
            }
        });
    }

    // 初始化根目录集合，并显示根目录列表
    @SuppressWarnings("SpellCheckingInspection")
    private void initAncestryPath() {
        // Rebuilds the set that backPressed uses to tell when the current folder is a top-level
        // root.
        mAncestryPath.clear();
        // 如果有默认文件路径，以默认文件路径为主
        if (!TextUtils.isEmpty(mSelectedFilePath)) {
            // With a preselected path, that path becomes the only root and is browsed directly, so
            // the top-level list holds just it.
            mAncestryPath.add(mSelectedFilePath);
            mCurrentFile = new File(mSelectedFilePath);
            browseSDCard(mCurrentFile);
        } else {
            // A set is used so that a volume reported by more than one source, such as a secondary
            // storage that is also the removable volume, appears once.
            Set<String> pathSet = new HashSet<>();
            //It may return null if EXTERNAL_STORAGE is undefined in the environment.
            final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
            //It may return null if no secondary external storage is available.
            final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
            //emulated designates NOT real, virtual, pretend, simulate.
            //It may return null if EMULATED_STORAGE_TARGET is undefined in the environment.
            final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

            // Without EMULATED_STORAGE_TARGET the plain EXTERNAL_STORAGE value is taken, falling
            // back to /storage/sdcard0 when that is unset too.
            if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
                // Device has physical external storage; use plain paths.
                if (TextUtils.isEmpty(rawExternalStorage)) {
                    pathSet.add("/storage/sdcard0"); // Device offers no external storage !
                } else {
                    pathSet.add(rawExternalStorage);
                }
            } else {
                // Device has emulated storage; external storage paths should have userId burned into them.
                String externalStorage;
                // Below API 17 the external path is treated as empty, so the emulated target
                // itself is used.
                externalStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? "" : Environment
                        .getExternalStorageDirectory().getAbsolutePath();
                // The last path segment is kept only if it parses as an integer. For example,
                // /storage/emulated/0 with target /storage/emulated gives /storage/emulated/0,
                // while a non-numeric last segment gives just /storage/emulated.
                final String[] pathParts = DIR_SEPORATOR.split(externalStorage);
                final String lastFolder = pathParts[pathParts.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                externalStorage = !isDigit ? "" : lastFolder;
                if (TextUtils.isEmpty(externalStorage)) {
                    pathSet.add(rawEmulatedStorageTarget);
                } else {
                    pathSet.add(rawEmulatedStorageTarget + File.separator + externalStorage);
                }
            }

            // Add all secondary storages
            // All Secondary SD-CARDs split into array
            if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
                // SECONDARY_STORAGE holds several paths joined by File.pathSeparator, which is ':'
                // on Android.
                final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
                // On models whose name matches this check, the listed secondary storages are
                // replaced by /storage/sdcard0.
                if (Build.MODEL.contains("vivo")) {
                    Collections.addAll(pathSet, new String[]{"/storage/sdcard0"});
                } else {
                    Collections.addAll(pathSet, rawSecondaryStorages);
                }
            }

            // The first removable volume found by reflection is added as well, when there is one.
            String path = getExtendedMemoryPath(this);
            if (!TextUtils.isEmpty(path)) {
                pathSet.add(path);
            }

            // HashSet iteration order is arbitrary; fillListView sorts the roots with
            // ComparatorFileByType before they are displayed.
            File[] files = new File[pathSet.size()];
            int i = 0;
            for (String ancestry : pathSet) {
                files[i] = new File(ancestry);
                i++;
            }
            // On first load mCurrentFile is still null, so fillListView starts at scroll position
            // 0.
            fillListView(files);

            mAncestryPath = pathSet;
        }
    }

    /**
     * 获取扩展SD卡存储目录
     * <p/>
     * 如果有外接的SDCard，返回为外接的SDCard的路径，否则返回null
     */
    private static String getExtendedMemoryPath(Context context) {
        // StorageManager.getVolumeList and StorageVolume's getPath and isRemovable are reached
        // through reflection, and the first volume whose isRemovable is true wins.
        StorageManager storageManager = (StorageManager) context.getApplicationContext()
                .getSystemService(STORAGE_SERVICE);
        try {
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            //noinspection JavaReflectionMemberAccess
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            // Array.getLength and Array.get read the returned array without knowing its element
            // type at compile time.
            Object result = getVolumeList.invoke(storageManager);

            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                if (removable) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            // Reflection failures are only logged; the method then falls through to return null,
            // as it also does when no volume is removable.
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 过滤文件、文件夹在界面上不显示
     */
    public class ExcludeFileFilter implements FileFilter {

        //lost+found文件夹并非是真正的文件夹，而是系统在修复系统的时候产生的文件
        private String[] excludeFileNames = {
                "lost+found"
        };

        @Override
        public boolean accept(File pathname) {
            if (!pathname.exists()
                    || !pathname.canRead()) {   //文件不存在 || 文件不可读 过滤
                return false;
            }
            for (String name : excludeFileNames) {
                if (pathname.getName().toLowerCase().equals(name)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * One saved scroll offset: pos is the first visible row of the listing at path, kept on
     * mListScrollPosition so that returning to path restores it.
     */
    private class ScrollPositionItem {
        String path;
        int pos;
    }

    @Override
    protected void initOnService() {
    }

    @Override
    protected void initToolBar() {
        final GzbToolBar toolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setTitle(isSharePlay ? R.string.choose_file_to_share : R.string.choose_file_to_send);
        toolBar.setRightLayoutVisibility(View.GONE);
        // The left toolbar button closes the picker at once, without walking back up through
        // folders.
        toolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public Long getFileSize(File f) {
        // Sums file lengths recursively below f; a folder whose listFiles returns null counts as
        // 0. Example: a folder holding a 10-byte file and an empty subfolder gives 10.
        long size = 0;
        File flist[] = f.listFiles();
        if (flist != null) {
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFileSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        }
        return size;

    }

    public void doIfFileEmpty(boolean isEmpty) {
        // Only hides the list when isEmpty is true, and false changes nothing; backPressed is what
        // makes the list visible again.
        if (isEmpty) {
            mFileList.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bound to the main looper so that the result posted from the size thread can change views;
     * msg.obj carries a Boolean.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            boolean isEmpty = (Boolean) msg.obj;
            doIfFileEmpty(isEmpty);
        }
    };

    //*******************************fileoperate*************************************

    private void detectSDCardEnvironment() {
        // Only MEDIA_MOUNTED counts as present. Otherwise the no-card text replaces the list and
        // isSDCardExist stays false, so back closes the activity at once.
        isSDCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (isSDCardExist) {
            mFileList.setVisibility(View.VISIBLE);
            mNoSDCardText.setVisibility(View.GONE);

            initAncestryPath();
        } else {
            mFileList.setVisibility(View.GONE);
            mNoSDCardText.setVisibility(View.VISIBLE);
        }
    }

    private void upPreDirectory() {

        // Moves to the parent of mCurrentFile, then highlights the position popped from
        // mHLPostionList. The highlight must follow browseSDCard because browsing installs a new
        // adapter.
        int lastSize = mHLPostionList.size();
        int upDirPostion = lastSize - 1;


        String parentPath = mCurrentFile.getParent();

        // At the filesystem root getParent is null, so the listing stays as it is but the saved
        // position is still popped.
        if (parentPath != null) {
            File file = mCurrentFile.getParentFile();
            browseSDCard(file);
        }
        if (lastSize > 0) {
            mHlPostion = mHLPostionList.get(upDirPostion);
            mListAdapter.setSelectedPosition(mHlPostion);
            mListAdapter.notifyDataSetChanged();
            mHLPostionList.remove(upDirPostion);
        }
    }

    private void browseSDCard(File file) {
        // Clearing mPrepareToClose means that any navigation away from the root list again needs
        // two back presses to leave.
        mPrepareToClose = false;
        mFilePath.setVisibility(View.VISIBLE);
        mFilePath.setText(file.getPath());

        //if it is a folder, display its files
        if (file.isDirectory()) {
            // mCurrentFile changes only for directories, so a non-directory argument just updates
            // the path label and leaves the listing as it was.
            mCurrentFile = file;
            //文件路径传参为空视为进入全部文件列表
            if (mSelectedFilePath == null) {
                Logger.d(TAG, "进入文件夹(fillListView): " + file);
                fillListView(file.listFiles());
            }//如果在指定的路径下为进入指定文件类型列表
            else {
                Logger.d(TAG, "进入文件夹(fillselectFileListView): " + file);
                fillselectFileListView(file.listFiles());
            }
        }
    }

    //////////////////////////  进入文件路径文件的链表  ////////////////////////////////////////////
    private void fillListView(File[] files) {
        // The scroll offset is looked up before the entries are cleared, because
        // getScrollPositionByPath reads the first visible row of the listing still on screen.
        int postion = mCurrentFile != null ? getScrollPositionByPath(mCurrentFile.getPath()) : 0;

        mDirectoryEntries.clear();

        // Notifying the old adapter after the clear keeps it in step with the emptied list, so an
        // empty or unreadable folder shows no stale rows after the early return.
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
        if (files == null || files.length == 0) {
            Logger.d(TAG, "fillListView(...)参数为空或者无子文件: " + files);
            return;
        }
        // Sorting first fixes the display order, and with it the positions that the click handler
        // and mHLPostionList rely on.
        Arrays.sort(files, new ComparatorUtils.ComparatorFileByType());

        for (File file : files) {
            // matchFileIcon appends each file's entry to mDirectoryEntries; in share mode only
            // files accepted by FileManageUtils.isWPSFileType are added.
            if (!isSharePlay) {
                FileManageUtils.matchFileIcon(this, file, mDirectoryEntries);
            } else {
                if (FileManageUtils.isWPSFileType(file)) {
                    FileManageUtils.matchFileIcon(this, file, mDirectoryEntries);
                }
            }

        }

        // A new adapter is built for every listing, which is why highlighting in upPreDirectory
        // has to come after browsing.
        mListAdapter = new FileListAdapter(this, mDirectoryEntries);
        mFileList.setAdapter(mListAdapter);
        mFileList.setSelection(postion);

    }

    //////////////////////////  进入指定路径文件的链表  ////////////////////////////////////////////
    private void fillselectFileListView(File[] files) {
        // Used for the first listing after a preselected path was passed; clearing
        // mSelectedFilePath at the end sends all later navigation to fillListView.
        mDirectoryEntries.clear();

        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
        if (files == null || files.length == 0) {
            Logger.d(TAG, "fillselectFileListView(...)参数为空或者无子文件: " + files);
            return;
        }
        String mfName;
        Arrays.sort(files, new ComparatorUtils.ComparatorFileByType());
        for (File file : files) {
            mfName = file.getName();
            FileManageUtils.matchFileIcon(this, file, mDirectoryEntries);
            if (mSelectedFilePath != null) {
                // num counts entries whose name does not start with '.'; when an entry's absolute
                // path equals mSelectedFilePath, the current count is stored in postion.
                if (mfName.substring(0, 1).equalsIgnoreCase(".")) {
                    continue;
                }
                if (mSelectedFilePath.equals(file.getAbsolutePath())) {
                    postion = num;
                }
                num++;
            }
        }


        mListAdapter = new FileListAdapter(this, mDirectoryEntries);
        mFileList.setAdapter(mListAdapter);
        mFileList.setSelection(postion);
        // The stored position is both scrolled to and highlighted through the adapter.
        if (postion >= 0) {

            mListAdapter.setSelectedPosition(postion);
            mListAdapter.notifyDataSetChanged();

        }
        mSelectedFilePath = null;
    }

    /**
     * Fields used by fillselectFileListView to find and highlight the preselected entry.
     */
    int num = 0;
    int postion = 0;

    private int getScrollPositionByPath(String path) {

        // Keeps mListScrollPosition as a stack of saved offsets for the levels above the current
        // one. Going deeper (path starts with mPreviousPath) saves the current first visible row
        // for mPreviousPath and returns 0. Otherwise it counts how many saved levels are prefixes
        // of path, returns the offset of the deepest of them, and drops that entry and all below
        // it.
        int index = 0;
        if (mPreviousPath != null) {
            if (path.startsWith(mPreviousPath)) {
                index = mFileList.getFirstVisiblePosition();
                // Example: from /storage/sdcard0 scrolled to row 12, opening /storage/sdcard0/DCIM
                // pushes {/storage/sdcard0, 12} and returns 0; going back to /storage/sdcard0
                // matches that entry, returns 12 and pops it.
                if (mListScrollPosition.size() == 0 ||
                        !mPreviousPath.equals(mListScrollPosition.get(mListScrollPosition.size() - 1).path)) {
                    ScrollPositionItem item = new ScrollPositionItem();
                    item.path = mPreviousPath;
                    item.pos = index;
                    mListScrollPosition.add(item);
                    index = 0;
                } else {
                    // When the top entry is already for mPreviousPath, only its offset is updated
                    // instead of pushing a duplicate.
                    mListScrollPosition.get(mListScrollPosition.size() - 1).pos = index;
                }
            } else {
                int i = 0;
                for (; i < mListScrollPosition.size(); i++) {
                    if (!path.startsWith(mListScrollPosition.get(i).path)) {
                        break;
                    }
                }

                if (i > 0) {
                    index = mListScrollPosition.get(i - 1).pos;
                }

                for (int j = mListScrollPosition.size() - 1; j >= i - 1 && j >= 0; j--) {
                    mListScrollPosition.remove(j);
                }

            }
        }

        // On the first call mPreviousPath is null and 0 is returned; every call then records path
        // for the next comparison.
        mPreviousPath = path;

        return index;
    }

    public int getFilePostionByPath(String path) {
        new File(path).length();
        return 1;
    }

    private void result(File clickedFile) {
        // 文件路径拼接
        Intent intent = new Intent();
        // Returns the chosen path under FILE_PATH, echoes IS_PLAY, and finishes with RESULT_OK.
        intent.putExtra(FILE_PATH, clickedFile.getPath());
        intent.putExtra(IS_PLAY, isSharePlay);
        setResult(RESULT_OK, intent);
        finish();
    }

    //按返回键返回上一目录
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held Back key is handled, so one press moves up one level.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed();
        }
        return false;
    }

    /**
     * Splits the external storage path into segments in initAncestryPath.
     */
    private static final Pattern DIR_SEPORATOR = Pattern.compile("/");

    private void backPressed() {
        // Restores list visibility first, undoing any empty-layout state set by doIfFileEmpty.
        mFileList.setVisibility(View.VISIBLE);
        mEmptyLayout.setVisibility(View.GONE);
        // The activity closes when there is no card, or when the root list is already showing
        // (mPrepareToClose).
        if (isSDCardExist && !mPrepareToClose) {

            if (mCurrentFile == null) {
                finish();
            } else {
                String currentPath = mCurrentFile.getAbsolutePath();

                // At a root, the level above is the list of roots itself, built the same way as in
                // initAncestryPath; the path label is hidden and the next back closes the
                // activity.
                if (mAncestryPath.contains(currentPath)) {
                    File[] files = new File[mAncestryPath.size()];

                    int i = 0;
                    for (String ancestor : mAncestryPath) {
                        files[i] = new File(ancestor);
                        i++;
                    }

                    fillListView(files);

                    mFilePath.setText("");
                    mFilePath.setVisibility(View.GONE);
                    mPrepareToClose = true;

                    return;
                }

                upPreDirectory();
            }
            return;
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // The tab_back view is handled the same as the Back key; other ids are ignored.
        switch (v.getId()) {
            case R.id.tab_back:
                backPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
