/*
 * Shows a device's activity records in a paged, pull-to-refresh list and saves and shares their
 * videos. The ActivityViewModel streams record lists that replace the adapter's data. Debounced
 * scroll events near the end of the list ask it for the next page. Its share requests pass through
 * checkPermissions, which needs the storage write permission only before Android 10, and then go
 * to DownloadFilesTask. That task copies the video into the shared Movies/Miku location on a
 * background thread and, back on the main thread, opens a share chooser for the saved file.
 */
package com.taldalio.mikucare.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.jakewharton.rxbinding2.support.v7.widget.RxRecyclerView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.DeviceActivity;
import com.taldalio.mikucare.ui.adapters.DeviceActivityAdapter;
import com.taldalio.mikucare.ui.dialogs.MikuDialogFragment;
import com.taldalio.mikucare.ui.views.SeparatorItemDecoration;
import com.taldalio.mikucare.viewmodels.ActivityViewModel;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ActivityTypeFragment extends MikuFragment {

    /**
     * Request code passed to requestPermissions so that onRequestPermissionsResult can recognise
     * the answer to this fragment's storage request.
     */
    private static final int P_WRITE_EXTERNAL_REQUEST_CODE = 3;

    /**
     * Built in onCreate and released in onDestroy, so it outlives any view recreated between those
     * calls.
     */
    private ActivityViewModel viewModel;

    /**
     * The activity type is stored in the arguments bundle, which the framework keeps and restores
     * along with the fragment.
     */
    public static ActivityTypeFragment newInstance(String deviceActivityType) {
        ActivityTypeFragment deviceActivityTypeFragment = new ActivityTypeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.taldalio.mikucare.intent_activity_type", deviceActivityType);
        deviceActivityTypeFragment.setArguments(bundle);
        return deviceActivityTypeFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ActivityViewModel(application());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity_type, container, false);
        RecyclerView recycler = view.findViewById(R.id.recycler);

        // The adapter gets the view model itself, not just its data, so item views can call back
        // into it.
        DeviceActivityAdapter adapter = new DeviceActivityAdapter(viewModel);
        recycler.setAdapter(adapter);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(recycler.getContext());
        recycler.setLayoutManager(layoutManager);

        recycler.addItemDecoration(new SeparatorItemDecoration(
                recycler.getContext(),
                new int[]{R.layout.viewholder_activity}));
        // The sticky-headers library takes the adapter as its header source, so
        // DeviceActivityAdapter must implement that library's header adapter interface.
        recycler.addItemDecoration(new StickyRecyclerHeadersDecoration(adapter));

        // The 400 ms debounce turns a burst of scroll events into one end-of-list check after
        // scrolling pauses, rather than one check per pixel scrolled.
        addDisposable(RxRecyclerView.scrollEvents(recycler)
                .debounce(400, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(recyclerViewScrollEvent -> {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                    // Last item reached: with 10 rows visible, the first visible at position 40
                    // and 50 items in total, 10 + 40 >= 50 requests the next page. With the first
                    // visible at 30, 40 < 50 and nothing is fetched.
                    if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                        viewModel.fetchNextPage();
                    }
                }));


        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.layout_swipe_refresh);
        // The spinner started here is stopped when the next record list arrives, in the subscriber
        // below.
        swipeRefreshLayout.setOnRefreshListener(() -> viewModel.pullToRefresh());

        addDisposable(viewModel.deviceActivity()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(activities -> {
                    // Any list emission ends a running refresh, whether or not it came from the
                    // pull-to-refresh request.
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    adapter.takeData(activities);
                }));

        addDisposable(viewModel.showNoVideoDialog()
                .subscribe(activity -> showNoVideoDialog()));
        // Each record the view model wants shared goes through the permission check before any
        // download starts.
        addDisposable(viewModel.shareVideo()
                .subscribe(this::checkPermissions));

        return view;
    }

    @Override
    public void onDestroy() {
        // The view model is released before the superclass teardown.
        viewModel.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the answer to this fragment's storage request is examined, and a grant is logged.
        if (requestCode == P_WRITE_EXTERNAL_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Timber.d("write external storage permission granted");
            }
        }
    }

    private void showNoVideoDialog() {
        MikuDialogFragment dialogFragment = new MikuDialogFragment()
                .setMessage("Cannot load video.")
                .setPositiveButton("OK");
        dialogFragment.show(getChildFragmentManager(), "VideoDialog");
    }

    private void checkPermissions(DeviceActivity deviceActivity) {
        // From Android 10 the task writes through MediaStore with a relative path, which needs no
        // storage permission. Earlier versions write a File into the public Movies directory,
        // which needs WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            shareVideo(deviceActivity);
        } else {
            final Activity activity = getActivity();
            // When the fragment is no longer attached, the share request is dropped.
            if (activity != null) {
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    shareVideo(deviceActivity);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    MikuDialogFragment dialog = new MikuDialogFragment()
                            .setMessage("MIKU requires the ability to write to your external " +
                                    "storage to download a video.");
                    // On the rationale path the permission is requested only after the user
                    // presses the dialog's button.
                    addDisposable(dialog.buttonClicked()
                            .subscribe(__ -> ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    P_WRITE_EXTERNAL_REQUEST_CODE)));
                    dialog.show(getChildFragmentManager(), "PermissionDialog");
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            P_WRITE_EXTERNAL_REQUEST_CODE);
                }
            }
        }
    }

    private void shareVideo(DeviceActivity deviceActivity) {
        // A record without a video URL is ignored here. The no-video dialog is driven by its own
        // separate stream from the view model.
        if (deviceActivity.videoUrl != null) {
            new DownloadFilesTask(this).execute(deviceActivity.videoUrl);
        }
    }

    private void startShareIntent(Uri uri) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.setType("video/*");
        // Without this flag the receiving app could not open the content URI produced by
        // MediaStore or the FileProvider.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(
                sendIntent,
                getResources().getText(R.string.activity_share)));
    }

    /**
     * Static, and holding the fragment only through a weak reference, so a running download does
     * not keep the fragment alive. Every lookup of the fragment may therefore return null.
     */
    private static class DownloadFilesTask extends AsyncTask<String, Integer, Uri[]> {
        private final WeakReference<ActivityTypeFragment> activityReference;

        DownloadFilesTask(ActivityTypeFragment context) {
            activityReference = new WeakReference<>(context);
        }

        /**
         * Downloads the URLs in order into an array of the same length. Slot i holds the saved
         * file's URI, or stays null when that URL fails, has no file name or has no context to
         * build a URI from.
         */
        protected Uri[] doInBackground(String... urls) {
            int count = urls.length;
            Uri[] uris = new Uri[count];
            for (int i = 0; i < count; i++) {
                try {
                    String url = urls[i];
                    Timber.d("getting file at url: %s", url);
                    URL fileUrl = new URL(url);
                    Timber.d("created file url");
                    // The connection is opened through Firebase Performance's wrapper so the
                    // request is measured. Reads go through a 10 KB buffer.
                    InputStream input =
                            new BufferedInputStream(FirebasePerfUrlConnection.openStream(fileUrl), 10240);
                    Timber.d("created input stream");

                    String videoFileName = Uri.parse(url).getLastPathSegment();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // If the fragment has been collected or detached, this URL is skipped
                        // through the IOException catch.
                        final ActivityTypeFragment fragment = activityReference.get();
                        final Activity activity = fragment == null ? null : fragment.getActivity();
                        if (activity == null) {
                            throw new IOException("no activity to save video");
                        }
                        final ContentResolver resolver = activity.getContentResolver();

                        final ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, videoFileName);
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                        // The MIME type is always video/mp4, whatever the server returns. The file
                        // goes under Movies/Miku in shared storage.
                        contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + "Miku");

                        // Inserting the row creates the MediaStore entry, and the bytes are
                        // written through its URI below.
                        final Uri u = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);

                        final OutputStream output = resolver.openOutputStream(
                                Objects.requireNonNull(u));

                        byte[] data = new byte[1024];
                        int count1;
                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        while ((count1 = input.read(data)) != -1) {
                            Timber.d("reading data size: %s", count1);
                            output.write(data, 0, count1);
                            Timber.d("writing to buffer");
                        }

                        output.close();
                        Objects.requireNonNull(output);
                        // The URI is recorded only after the copy finished and the stream closed,
                        // so a failure partway leaves the slot null.
                        uris[i] = u;
                    } else {
                        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MOVIES);
                        File mikuDir = new File(mediaStorageDir, "Miku");
                        // fall back to the movies directory if the subdirectory can't be created
                        if (mikuDir.exists() || mikuDir.mkdirs()) {
                            mediaStorageDir = mikuDir;
                        }

                        // Without a file name nothing is written and the slot stays null.
                        if (videoFileName != null) {
                            File videoFile = new File(mediaStorageDir, videoFileName);

                            Timber.d("saving to temporary file at %s", videoFile.getAbsolutePath());
                            OutputStream output = new FileOutputStream(videoFile);
                            Timber.d("created output stream");

                            byte[] data = new byte[1024];
                            int count1;
                            while ((count1 = input.read(data)) != -1) {
                                Timber.d("reading data size: %s", count1);
                                output.write(data, 0, count1);
                                Timber.d("writing to buffer");
                            }

                            output.close();
                            Timber.d("closed output stream");

                            ActivityTypeFragment fragment = activityReference.get();
                            Context context = fragment == null ? null : fragment.getContext();
                            if (context != null) {
                                // Shared as a content URI of the file provider: a file URI handed
                                // to another app throws from Android 7 on.
                                uris[i] = FileProvider.getUriForFile(context, "com.taldalio.mikucare.fileprovider", videoFile);
                                Timber.d("send scan download video broadcast");
                                // The scan request uses a plain file URI, which is fine inside
                                // this broadcast, so the new video shows up in media apps.
                                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.fromFile(videoFile)));
                            } else {
                                Timber.e("could not send download video broadcast, no context");
                            }
                        } else {
                            Timber.e("download video file name is null");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Timber.e("could not download video: %s", e.getLocalizedMessage());
                }


                // Progress is computed before counting the current URL, so it never reaches 100.
                // Four URLs publish 0, 25, 50 and 75.
                publishProgress((int) (((float) i / (float) count) * 100));
                // Cancellation is checked only between URLs, never in the middle of a copy. A
                // cancelled AsyncTask calls onCancelled instead of onPostExecute.
                if (isCancelled()) {
                    Timber.d("cancel download video");
                    break;
                }
            }
            return uris;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Only the first URI is shared. shareVideo always passes a single URL, so the array has
         * one slot, and a null slot means no share.
         */
        protected void onPostExecute(Uri... result) {
            // download finished; share video
            if (result.length > 0) {
                final Uri uri = result[0];
                if (uri != null) {
                    Timber.d("saved video file to %s", uri.toString());
                    ActivityTypeFragment activityTypeFragment = activityReference.get();
                    // If the fragment is gone, the saved video stays on disk and no chooser is
                    // shown.
                    if (activityTypeFragment == null) {
                        return;
                    }
                    Timber.d("start share intent");
                    activityTypeFragment.startShareIntent(uri);
                }
            }
        }
    }
}
