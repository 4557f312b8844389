/*
 * Lists the files in a folder named after the app under the public Pictures directory and shows
 * them as a three-column grid, newest first. On every resume it checks write access to external
 * storage and either asks for it or rereads the folder; a granted answer also triggers a reread. A
 * tap opens ShowSnap with the tapped grid position, sometimes after an ad shown through the host's
 * AdCounterHelper. A long press starts a multi-select action mode whose delete item asks for
 * confirmation and then removes the selected files on a background AsyncTask. Settings, purchase
 * state, the ad helper, the snackbar parent and the action mode all come from fields of the host,
 * which must therefore be Home.
 */
package com.gardavex.snapmeup.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bignerdranch.android.multiselector.ModalMultiSelectorCallback;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.gardavex.snapmeup.Home;
import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.ShowSnap;
import com.gardavex.snapmeup.general.CheckHolder;
import com.gardavex.snapmeup.helper.AdCounterHelper;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.task.BitmapWorkerTask;
import com.gardavex.snapmeup.util.FileUtil;
import com.gardavex.snapmeup.util.PermissionUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Home fragment where all the Snap are located.
 */

public class SnapHomeFragment extends Fragment {

    /**
     * The host activity, set in onCreateView before initialize runs; used for inflating,
     * resources, dialogs and permission checks.
     */
    private Context mContext;

    /**
     * Root of the fragment layout; initialize looks up its children, so it must be assigned first.
     */
    private View inflatedView;
    private RecyclerView recyclerView;
    /**
     * Created with a null list, so the grid stays empty until refresh has read the folder.
     */
    private SnapAdapter snapAdapter;
    /**
     * Message layout that handleEmptyLayout shows when the folder holds no files.
     */
    private LinearLayout emptyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        inflatedView = inflater.inflate(R.layout.fragment_home_snap, container, false);

        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        mContext = getActivity();

        // Must follow the two assignments above, since it finds views in inflatedView and builds
        // the layout manager with mContext.
        initialize();

        return inflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the grid is reread after returning from ShowSnap or after the
        // folder changes elsewhere.
        checkRefreshAdapter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only this fragment's items in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_home_snap, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here, so every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // PermissionUtil.REQUEST_STORAGE is the code used by PermissionUtil.requestStoragePermission.
        // Any other code goes to the default handling.
        switch (requestCode) {
            // Storage permission request
            case PermissionUtil.REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Access was just granted, so the folder can now be read into the grid.
                    snapAdapter.refresh();

                } else {
                    // On denial or cancellation the grid is left as it was and a snackbar reports
                    // the missing permission.
                    View[] viewUp = {getAdView()};
                    PermissionUtil.showSnackBarPermissionNotGranted(mContext, getBigLayout(), viewUp);
                }
                // Returning here keeps the storage result away from the default branch.
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Either asks for storage permission, leaving the refresh to onRequestPermissionsResult, or
     * refreshes at once when access is already held.
     */
    @SuppressWarnings({"unused", "ForLoopReplaceableByForEach"})

    private void checkRefreshAdapter() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            View[] viewUp = {getAdView()};
            PermissionUtil.requestStoragePermission(getActivity(), getBigLayout(), viewUp);
        } else {
            snapAdapter.refresh();
        }
    }

    /**
     * Only finds the empty layout and sets up the grid; no files are read until onResume.
     */
    private void initialize() {

        // Initialise Empty LinearLayout
        emptyLayout = (LinearLayout) inflatedView.findViewById(R.id.layout_empty);

        findAndSetRecyclerView();

    }

    @SuppressWarnings("VariableCanBeLocal")

    private void findAndSetRecyclerView() {


        // The grid view comes from the fragment layout inflated in onCreateView.
        recyclerView = (RecyclerView) inflatedView.findViewById(R.id.recyclerview_snap);

        /*To Defined The Layout Manager */
        GridLayoutManager gridLayout;
        /*To Specifie the column*/
        gridLayout = new GridLayoutManager(mContext, 3);

        // Three items per row, each filling one column.
        recyclerView.setLayoutManager(gridLayout);

        // To improve performance when changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Set the adapter
        snapAdapter = new SnapAdapter(null);
        // The adapter is attached before it has data; getItemCount reports zero until the first
        // refresh.
        recyclerView.setAdapter(snapAdapter);
    }

    /**
     * Each of these getters casts getActivity() to Home and reads one field at call time, so they
     * only work while the fragment is attached to that activity.
     */
    private SettingData getSetting() {
        return ((Home) getActivity()).mSetting;
    }

    /**
     * Its premium flag is passed to shouldShowAd when a snap is tapped.
     */
    private PurchaseData getPurchase() {
        return ((Home) getActivity()).mPurchase;
    }

    /**
     * Can be null; onClick checks before each use.
     */
    private AdCounterHelper getAdCounterHelper() {
        return ((Home) getActivity()).adCounterHelper;
    }

    /**
     * Parent layout for the permission snackbar.
     */
    private ViewGroup getBigLayout() {
        return ((Home) getActivity()).bigLayout;
    }

    private AdView getAdView() {
        return ((Home) getActivity()).mAdView;
    }

    /**
     * Binds snapList to grid cells and keeps the selection state in mMultiSelector, which the
     * holders, the action mode callback and the delete task all share. refresh and the delete task
     * each put a new list into snapList instead of editing the current one.
     */
    private class SnapAdapter extends RecyclerView.Adapter<SnapAdapter.ViewHolder> {

        // Multiple Selector of the RecyclerView
        @SuppressWarnings("CanBeFinal")
        public MultiSelector mMultiSelector = new MultiSelector();
        /**
         * Null until the first successful refresh; sorted newest first, so an index here is the
         * grid position sent to ShowSnap.
         */
        public List<File> snapList;
        /**
         * Built anew for each delete menu click and closed either by the cancel button or when the
         * delete task finishes.
         */
        public Dialog deleteDialog;
        /**
         * The task started last; null until the delete button in the dialog is pressed.
         */
        public DeleteMultipleSnapTask deleteTask;

        public SnapAdapter(List<File> list) {
            snapList = list;
        }

        /**
         * Deletes the selected files off the UI thread and then hands the shorter list back to the
         * adapter.
         */
        private class DeleteMultipleSnapTask extends AsyncTask<Void, Void, Void> {

            // A copy made on the UI thread: the loop shrinks it while the grid keeps reading
            // snapList, which takes the copy once the loop is done.
            private List<File> remainingList = new ArrayList<>(snapList);

            @Override
            protected Void doInBackground(Void... params) {

                // Walks from the end of the list so that remainingList.remove(i) only shifts
                // entries that have already been visited. Selection is looked up by position with
                // item id 0.
                for (int i = remainingList.size() - 1; i >= 0; i--) {
                    // Example: with five files and positions 1 and 3 selected, the loop keeps 4,
                    // deletes and removes 3, keeps 2, deletes and removes 1, keeps 0, leaving
                    // three entries in the same order as before.
                    if (mMultiSelector.isSelected(i, 0)) {
                        // A new File built from the same absolute path refers to the same file on
                        // disk.
                        File media = new File(remainingList.get(i).getAbsolutePath());

                        if (media.exists()) {
                            // Actually delete the file
                            //noinspection ResultOfMethodCallIgnored
                            media.delete();
                        }
                        // Remove it from the list
                        remainingList.remove(i);
                    }
                }

                // Nothing is returned; the result lives in remainingList.
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // The list was changed on a background thread, so the adapter only takes it and is
                // notified here, on the UI thread, once all removals are done.
                snapList = remainingList;
                // Several rows may have gone, so the whole grid is redrawn rather than single
                // items.
                notifyDataSetChanged();
                handleEmptyLayout();
                // Once the dialog is closed, the action mode is ended through the host, which has
                // held it since onCreateActionMode.
                deleteDialog.dismiss();
                ((Home) getActivity()).clearActionMode();
            }

            // A cancelled run still ends its loop, so the grid is brought up to date the same way.
            @Override
            protected void onCancelled(Void param) {
                onPostExecute(param);
            }
        }

        /**
         * ModalMultiSelectorCallBack for Multiple select
         */
        private ModalMultiSelectorCallback actionModeCallback = new ModalMultiSelectorCallback(mMultiSelector) {

            // Starting with Lollipop the status bar takes the darker colour while the action mode
            // is open; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and translucent status
            // cleared for setStatusBarColor to take effect.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = getActivity().getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.setStatusBarColor(mContext.getResources().getColor(R.color.primary_darker));
                }

                return true;
            }

            // The status bar goes back to transparent after a 400 ms delay, while selections are
            // cleared at once.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onDestroyActionMode(ActionMode mode) {

                // A Handler created here posts to the looper of the calling thread, which is the
                // UI thread for action mode callbacks.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Window window = getActivity().getWindow();
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
                        }
                    }
                }, 400);

                // With selection off, a tap opens a snap again and the next long press starts a
                // new action mode.
                mMultiSelector.clearSelections();
                mMultiSelector.setSelectable(false);
            }

            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                // The super call lets ModalMultiSelectorCallback do its own setup for
                // mMultiSelector before the menu is inflated.
                super.onCreateActionMode(actionMode, menu);
                getActivity().getMenuInflater().inflate(R.menu.menu_multiselect, menu);
                ((Home) getActivity()).setActionMode(actionMode);
                return true;
            }

            @SuppressWarnings({"ConstantConditions", "ForLoopReplaceableByForEach"})
            @SuppressLint("InflateParams")
            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {

                // Stays false for any item other than delete, so those are left unhandled.
                boolean ret = false;

                switch (menuItem.getItemId()) {

                    case R.id.menu_delete:

                        // Delete the selected photos
                        if (!mMultiSelector.getSelectedPositions().isEmpty()) {
                            // A new dialog for each click, replacing the previous one in the
                            // field.
                            deleteDialog = new Dialog(mContext);
                            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            deleteDialog.setContentView(R.layout.dialog_delete_multiple);
                            deleteDialog.getWindow().setBackgroundDrawable(
                                    new ColorDrawable(Color.TRANSPARENT));
                            // Outside touches are ignored, so the dialog closes only through its
                            // buttons or when the task finishes.
                            deleteDialog.setCanceledOnTouchOutside(false);
                            final TextView textDialog = (TextView) deleteDialog.findViewById(R.id.textview_dialog_delete_multiple);
                            textDialog.setText(mContext.getResources().getString(R.string.dialog_delete_multiple_snap));

                            final RelativeLayout loaderView = (RelativeLayout) deleteDialog.findViewById(R.id.layout_dialog_delete_loader);

                            final Button dialogButtonDelete = (Button) deleteDialog.findViewById(R.id.button_delete);
                            final Button dialogButtonCancel = (Button) deleteDialog.findViewById(R.id.button_cancel);

                            View.OnClickListener deleteLST = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Hiding the delete button keeps a second task from being
                                    // started while the loader is shown.
                                    dialogButtonDelete.setVisibility(View.GONE);
                                    textDialog.setVisibility(View.INVISIBLE);
                                    loaderView.setVisibility(View.VISIBLE);

                                    // A new task is needed on each click because an AsyncTask
                                    // instance can run only once.
                                    deleteTask = new DeleteMultipleSnapTask();

                                    // After click on delete button, delete the files and hide the
                                    // dialog when done
                                    deleteTask.execute();
                                }
                            };


                            View.OnClickListener cancelLST = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // cancel(true) does not stop the loop, which checks no
                                    // interrupt. The files are still deleted, and onCancelled then
                                    // updates the grid and ends the action mode.
                                    if (deleteTask != null) {
                                        // Only a running task is cancelled; a finished one already
                                        // updated the grid.
                                        if (deleteTask.getStatus() == AsyncTask.Status.RUNNING) {
                                            deleteTask.cancel(true);
                                        }
                                    }

                                    // If no task was started, this only closes the dialog, and the
                                    // action mode and its selections stay.
                                    deleteDialog.dismiss();
                                }
                            };

                            dialogButtonDelete.setOnClickListener(deleteLST);
                            dialogButtonCancel.setOnClickListener(cancelLST);

                            deleteDialog.show();

                        } else {
                            ((Home) getActivity()).clearActionMode();
                        }
                        // The delete item counts as handled even when nothing was selected and the
                        // mode was just ended.
                        ret = true;
                        break;
                    default:
                        break;
                }
                return ret;
            }
        };

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view

            View itemView = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_snap, parent, false);

            // The holder registers its own click and long-click listeners in its constructor.
            ViewHolder vh = new ViewHolder(itemView);

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {

            // replace the contents of the view
            if (FileUtil.isImagePathValid(snapList.get(position).getAbsolutePath())) {
                // A thumbnail is loaded through BitmapWorkerTask only when FileUtil accepts the
                // path as an image.
                BitmapWorkerTask.loadBitmap(getActivity(), viewHolder.snapImageView, BitmapWorkerTask.BITMAP_TYPE_SQUARED, snapList.get(position).getAbsolutePath());
            }

            // Both branches set visibility because holders are reused and may still show the icon
            // from an earlier row.
            if (BitmapWorkerTask.isFileMp4(snapList.get(position).getAbsolutePath())) {
                viewHolder.videoIconImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.videoIconImageView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Zero while snapList is still null before the first refresh.
            return snapList != null ? snapList.size() : 0;
        }

        /**
         * ViewHolder class handles the respond when user clicks or long clicks on an item
         */
        public class ViewHolder extends CheckHolder implements View.OnClickListener,
                View.OnLongClickListener {

            /**
             * Thumbnail view, filled by onBindViewHolder.
             */
            public ImageView snapImageView;
            /**
             * Play icon shown only for mp4 files.
             */
            public ImageView videoIconImageView;

            public ViewHolder(View view) {
                // Passing mMultiSelector ties this holder's checked state to the shared selection.
                super(mContext, view, mMultiSelector);

                snapImageView = (ImageView) view.findViewById(R.id.snap_image);
                videoIconImageView = (ImageView) view.findViewById(R.id.snap_image_play_icon);

                view.setOnClickListener(this);
                view.setOnLongClickListener(this);

            }

            @Override
            public void onClick(View v) {

                // tapSelection returns true when selection mode is on and it has toggled this
                // holder; only a false result opens the snap.
                if (!mMultiSelector.tapSelection(this)) {

                    // An ad is shown only when the helper exists and shouldShowAd, given the
                    // premium flag, allows it; otherwise the snap opens at once.
                    if ((getAdCounterHelper() != null) && getAdCounterHelper().shouldShowAd(getPurchase().getPremium())) {

                        // The position is taken at the tap, as the holder may be rebound to
                        // another row before the ad closes.
                        final int position = getAdapterPosition();
                        AdListener adListener = new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                // A new ad is loaded before ShowSnap opens, so the helper has one
                                // ready for a later tap.
                                getAdCounterHelper().reloadAd();
                                Intent intent = new Intent(mContext, ShowSnap.class);
                                intent.putExtra("position", position);
                                startActivity(intent);
                            }
                        };

                        // ShowSnap is opened only from onAdClosed, after the ad is dismissed.
                        getAdCounterHelper().showAd(adListener);

                    } else {

                        // Counts this tap with the helper when an ad was not shown.
                        if (getAdCounterHelper() != null) {
                            getAdCounterHelper().addAction();
                        }
                        Intent intent = new Intent(mContext, ShowSnap.class);
                        // The position is read at tap time, so it matches the row currently bound
                        // to this holder.
                        intent.putExtra("position", getAdapterPosition());
                        startActivity(intent);
                    }

                }
            }

            @Override
            public boolean onLongClick(View v) {

                // Stays false when selection mode is already on, leaving the long press
                // unconsumed.
                boolean ret = false;

                // When LongClick, show the ActionBar in Action Mode and set the
                // selectable item in true
                if (!mMultiSelector.isSelectable()) {
                    ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                    // Selection is switched on only after the action mode starts, and the pressed
                    // holder becomes the first selected item.
                    mMultiSelector.setSelectable(true);

                    mMultiSelector.setSelected(this, true);
                    ret = true;
                }
                return ret;
            }
        }

        @SuppressWarnings({"ConstantConditions"})

        public void refresh() {

            // When storage is not mounted the list is left as it was, but the grid and empty
            // layout are still updated below.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                // The folder is the app name under the public Pictures directory; mkdirs creates
                // it if it is missing.
                File snapFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        mContext.getResources().getString(R.string.app_name));
                //noinspection ResultOfMethodCallIgnored
                snapFolder.mkdirs();
                // Checking isDirectory covers the case where mkdirs failed or a plain file has
                // that name.
                if (snapFolder.isDirectory()) {
                    // listFiles returns every entry, subfolders included, or null on an I/O error,
                    // in which case the old list is kept.
                    File[] listFile = snapFolder.listFiles();

                    if (listFile != null) {
                        // Sort the files by last modification, newest first

                        Arrays.sort(listFile, new Comparator<File>() {
                            // Example: with f1 modified at 100 and f2 at 200, comparing 200 to 100
                            // gives a positive result, so f2 is placed first.
                            public int compare(File f1, File f2) {
                                return Long.valueOf(f2.lastModified()).compareTo(
                                        f1.lastModified());
                            }
                        });
                        // Wrapping in a new ArrayList gives a resizable list that does not depend
                        // on the array; the delete task copies it.
                        snapList = new ArrayList<>(Arrays.asList(listFile));
                    }
                }

            }


            // Runs whether or not the folder was read, so the grid always matches snapList.
            notifyDataSetChanged();
            handleEmptyLayout();
        }

        /**
         * A null list, meaning the folder has not been read yet, hides the empty message; only a
         * read list with no files shows it.
         */
        public void handleEmptyLayout() {
            // Check if the list is empty e.i (no Snap available)
            // If it is the case, show the LinearLayout with the message
            if ((snapList != null) && (snapList.isEmpty())) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        }
    }


}
