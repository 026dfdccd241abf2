/*
 * Runs the screen that builds one new observation: a title, a date, a location, a comment, a
 * mission and at most one attached media file from the camera, the video recorder, the audio
 * recorder or the gallery. Each capture button first stores the currently attached uri and file in
 * a Previous holder and then launches an external activity. When a result comes back,
 * onActivityResult deletes that older file and, if the switch asks for it, compresses the new one.
 * Compression ends in the shared listener, which registers the file with the media scanner, builds
 * a Resource, and updates the thumbnail, the title and the date. The fields resourceFile,
 * resourceUri, previous and previousDefaultTitle carry this state between launch and result, and
 * across recreation through onSaveInstanceState and onCreate. The menu saves the draft through
 * ObservationManager; back or up asks first and can delete the file.
 */
package fr.galvirio.flegtWatch.app.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.model.Resource;
import fr.galvirio.flegtWatch.app.service.AudioService;
import fr.galvirio.flegtWatch.app.service.CameraService;
import fr.galvirio.flegtWatch.app.service.LocationService;
import fr.galvirio.flegtWatch.app.task.CompressTaskListener;
import fr.galvirio.flegtWatch.app.task.ImageCompressTask;
import fr.galvirio.flegtWatch.app.task.VideoCompressAsyncTask;
import fr.galvirio.flegtWatch.app.utils.Tools;
import fr.galvirio.flegtWatch.app.utils.net.SharedPreferencesManager;
import fr.galvirio.flegtWatch.app.view.fragment.ObservationDetailFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CreateObservationActivity extends AppCompatActivity {

    /**
     * Singleton manager; this screen uses it only to save the finished observation.
     */
    private ObservationManager model;
    /**
     * The draft being edited. It is restored from saved state or created in onCreate, and the
     * title, comment and spinner listeners write into it directly.
     */
    private Observation observation;
    /**
     * Uri of the newest captured or copied file. For the camera on API 24+ it is first a
     * FileProvider content uri; the result paths later replace it with a file: uri.
     */
    private Uri resourceUri;
    /**
     * File of the newest capture. It is set before a launch, so a cancelled capture can delete it.
     */
    private File resourceFile;
    /**
     * Mission passed in the launch intent under "mission". When it is non-null, the spinner is
     * locked to this single mission.
     */
    private Mission currentFieldMission;
    /**
     * Snapshot of the resource that was attached before a capture was launched. It is created only
     * when null, so several cancelled launches keep the first snapshot. It is deleted and cleared
     * on the next RESULT_OK.
     */
    private Previous previous;
    /**
     * Helper that creates the destination files and the capture intents and registers files with
     * the media scanner.
     */
    private CameraService camera;

    /**
     * Last title filled in automatically from a file name. It starts as "" so that an empty title
     * field matches it: with an empty field, replaceTitle("a.jpg") writes "a.jpg" into the field
     * and stores it here.
     */
    private String previousDefaultTitle = "";

    /**
     * Running image compression task. It is kept so the listener can detach from it on success.
     */
    private ImageCompressTask imgCompressor = null;
    /**
     * Running video compression task. It is kept so the listener can detach from it on success.
     */
    private VideoCompressAsyncTask videoCompressor = null;

    /**
     * One listener serves both compression tasks; its success branch finishes attaching the
     * compressed file.
     */
    private CompressTaskListenerImpl compressionListener = new CompressTaskListenerImpl();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_edit_observation);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.create_observation);
        }

        // Built before any button listener is installed, since all capture paths go through it.
        this.camera = new CameraService(this, this);
        this.model = ObservationManager.getInstance(getApplication());

        // Read from the intent first; a saved state overrides it at the restore below.
        if (this.getIntent() != null)
            this.currentFieldMission = this.getIntent().getParcelableExtra("mission");


        // Restores an observation in progress after the activity is recreated; each key here
        // mirrors one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.observation = savedInstanceState.getParcelable("observation");
            this.currentFieldMission = savedInstanceState.getParcelable("mission");

            this.previousDefaultTitle = savedInstanceState.getString("previousDefaultTitle");
            // The file is stored as a Serializable, unlike the uri, which is a Parcelable.
            this.resourceFile = (File) savedInstanceState.getSerializable("resourceFile");
            this.resourceUri = savedInstanceState.getParcelable("resourceUri");

            // Both keys are written together only when the snapshot had a file and a uri. A
            // snapshot of nulls, made before the first capture, is therefore not restored, and
            // previous stays null.
            if (savedInstanceState.containsKey("previousResourceFilename") && savedInstanceState.containsKey("previousResourceUri")) {

                String filename = savedInstanceState.getString("previousResourceFilename");
                if (filename != null) {

                    File previousResourceFile = new File(filename);
                    Uri previousResourceUri = savedInstanceState.getParcelable("previousResourceUri");

                    this.previous = new Previous(previousResourceUri, previousResourceFile);
                }
            }
        }


        // Puts an icon at the start of each section label.
        TextView tvMission = findViewById(R.id.obs_detail_label_mission);
        tvMission.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_mission), null, null, null);

        TextView tvDate = findViewById(R.id.obs_label_date);
        tvDate.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_date), null, null, null);

        TextView tvLocation = findViewById(R.id.obs_label_location);
        tvLocation.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_location), null, null, null);

        TextView tvComment = findViewById(R.id.obs_label_comment);
        tvComment.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_comment), null, null, null);

        // Pan mode keeps the layout size fixed when the keyboard opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The same timestamp feeds the displayed date and the date of a new Observation, so the
        // two agree.
        long currentTimeMillis = System.currentTimeMillis();

        // Set formatted date in date field
        String dateAsString = Tools.getDateAsString(this, currentTimeMillis);
        // Shows the current time at first; for a restored draft this is overwritten below with the
        // saved date.
        this.setDate(dateAsString);

        // A fresh draft starts with an empty title and the current time.
        if (this.observation == null) {
            this.observation = new Observation("", currentTimeMillis);
        } else {

            Resource resource = observation.getResource();
            if (resource != null) {

                // Bitmaps are not kept in the saved state, so the thumbnail is rebuilt from the
                // content resolver.
                Bitmap thumbnail = resource.getThumbnail(this.getContentResolver());
                this.setThumbnail(thumbnail);
            }

            // The text watchers are attached further down, so filling the fields here does not
            // write back into the observation.
            this.setTitle(observation.getTitle());
            this.setDate(observation.getFormattedDate(this));
            // Besides showing the coordinates, this disables the location button.
            this.setLocation(observation.getLongitude(), observation.getLatitude());
            this.setComment(observation.getComment());
        }


        Switch compressionSwitch = findViewById(R.id.switch_compress);

        // A resource that was already compressed locks the switch on. The compressed flag is set
        // in compressionSuccess and cleared when a new resource replaces it.
        boolean isCompressed = this.observation.isCompressed();
        boolean autoCompress = SharedPreferencesManager.getInstance(this).mustCompressObservations();

        // When the resource is not compressed, the preference only pre-checks the switch; the user
        // can still change it.
        if (isCompressed) {

            compressionSwitch.setChecked(true);
            compressionSwitch.setEnabled(false);
            compressionSwitch.setClickable(false);

        } else if (autoCompress)
            compressionSwitch.setChecked(true);


        // Turning the switch on after a file exists starts compression at once. Turning it off
        // does nothing to a file that is already compressed.
        compressionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked && CreateObservationActivity.this.resourceFile != null) {
                    String resFilename = resourceFile.getName();
                    // The extension is taken from the file name and compared case-sensitively, so
                    // only a lowercase "jpg" or "mp4" is compressed.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(resFilename);

                    switch (extension) {

                        case "jpg": {
                            imgCompressor = new ImageCompressTask(CreateObservationActivity.this.resourceFile);
                            imgCompressor.addObserver(compressionListener);
                            imgCompressor.compress();
                            break;
                        }

                        case "mp4": {
                            videoCompressor = new VideoCompressAsyncTask(CreateObservationActivity.this);
                            videoCompressor.addObserver(compressionListener);
                            // The task gets the source path and the file's folder.
                            videoCompressor.execute(CreateObservationActivity.this.resourceFile.getPath(), CreateObservationActivity.this.resourceFile.getParentFile().getPath());
                            break;
                        }

                        default: {
                            // Any other extension, such as an audio file's, only shows a toast.
                            Toast.makeText(CreateObservationActivity.this, R.string.no_compression, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        TextView editTitle = findViewById(R.id.obs_create_title);
        // Keeps observation.title in step with the field.
        editTitle.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (CreateObservationActivity.this.observation != null) {
                    CreateObservationActivity.this.observation.setTitle(s.toString());
                }

                // Clearing the title makes auto-titles possible again: "" then equals the empty
                // field, so the next resource name fills it.
                if (s.toString().equals(""))
                    previousDefaultTitle = "";
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });


        ImageButton btnPhoto = findViewById(R.id.photo_btn);
        btnPhoto.setOnClickListener(view -> CreateObservationActivity.this.getResourceFromCamera());

        ImageButton btnVideo = findViewById(R.id.video_btn);
        btnVideo.setOnClickListener(view -> CreateObservationActivity.this.getResourceVideo());

        ImageButton btnAudio = findViewById(R.id.audio_btn);
        btnAudio.setOnClickListener(view -> CreateObservationActivity.this.getResourceAudio());

        ImageButton btnGallery = findViewById(R.id.gallery_btn);
        btnGallery.setOnClickListener(view -> CreateObservationActivity.this.getResourceFromGallery());


        ImageView thumbnail = findViewById(R.id.obs_preview);
        // Hidden until there is a resource with a path; the result handlers and setThumbnail make
        // it visible.
        if (this.observation.getResource() == null || this.observation.getResource().getPath() == null)
            thumbnail.setVisibility(View.GONE);

        // Called after the observation exists, because this call writes the mission id into it.
        setMissionSpinner();

        ImageButton setLocationBtn = findViewById(R.id.obs_set_loc);
        // Asks for a fresh location on demand. Capture results also call getCurrentLocation on
        // their own.
        setLocationBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CreateObservationActivity.this.getCurrentLocation();
            }
        });

        EditText commentEdit = findViewById(R.id.obs_comment);
        // Copies every edit of the comment into the draft.
        commentEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (CreateObservationActivity.this.observation != null) {
                    CreateObservationActivity.this.observation.setComment(s.toString());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK and RESULT_CANCELED are handled; any other result code changes nothing.
        if (resultCode == Activity.RESULT_OK) {

            long currentTimeMillis = System.currentTimeMillis();

            // Any new resource stamps the observation with the current time. Photo and gallery
            // paths may then replace it with the EXIF date.
            observation.setDate(currentTimeMillis);

            // Set formatted date in date field
            String dateAsString = Tools.getDateAsString(this, currentTimeMillis);
            this.setDate(dateAsString);

            // A new resource replaces the one that was attached when the capture was launched. The
            // old file is removed through the media store, and the compressed flag is reset
            // because the new file is not compressed yet.
            if (previous != null) {

                observation.setCompressed(false);

                previous.delete();
                previous = null;
            }

            // The request codes match the ones passed to startActivityForResult for the camera
            // photo and video, the gallery and audio.
            switch (requestCode) {

                // Picture taken with the camera
                case CameraService.REQUEST_CAMERA: {

                    // With the switch on, the file is compressed first; registering it and
                    // attaching it as the Resource then happen in compressionSuccess.
                    Switch cameraCompressionSwitch = findViewById(R.id.switch_compress);
                    if (cameraCompressionSwitch.isChecked()) {

                        ProgressBar progressCompress = findViewById(R.id.compress_progressbar);
                        progressCompress.setVisibility(View.VISIBLE);

                        this.imgCompressor = new ImageCompressTask(this.resourceFile);
                        this.imgCompressor.addObserver(this.compressionListener);
                        this.imgCompressor.compress();
                    } else {

                        // The media scan finishes asynchronously, and its callback reads
                        // resourceUri when it fires, not at this call.
                        addResourceToGallery();
                        this.replaceTitle(this.resourceFile.getName());

                        this.resourceUri = Uri.fromFile(this.resourceFile);

                        // Uses the photo's EXIF capture date, when there is one, in place of the
                        // time just stamped.
                        this.setResourceDateFromExif(this.resourceFile);
                    }

                    // Asks for the device location so the observation gets coordinates from where
                    // the photo was taken.
                    this.getCurrentLocation();
                    break;
                }

                // Video recorded with the camera
                case CameraService.REQUEST_VIDEO: {

                    Switch videoCompressionSwitch = findViewById(R.id.switch_compress);

                    // The same choice as for photos, but the EXIF date step is skipped for video.
                    if (videoCompressionSwitch.isChecked()) {

                        ProgressBar progessCompress = findViewById(R.id.compress_progressbar);
                        progessCompress.setVisibility(View.VISIBLE);

                        this.videoCompressor = new VideoCompressAsyncTask(this);
                        this.videoCompressor.addObserver(this.compressionListener);
                        this.videoCompressor.execute(this.resourceFile.getPath(), this.resourceFile.getParentFile().getPath());
                    } else {

                        addResourceToGallery();
                        this.replaceTitle(this.resourceFile.getName());

                        this.resourceUri = Uri.fromFile(this.resourceFile);
                    }

                    this.getCurrentLocation();
                    break;
                }

                // Audio recorded by RecordAudioActivity
                case AudioService.REQUEST_AUDIO: {

                    // Audio files are never compressed here, so the switch is disabled.
                    Switch compressionSwitch = findViewById(R.id.switch_compress);
                    compressionSwitch.setEnabled(false);

                    // get the resource on the SD
                    if (data != null && data.getExtras() != null) {

                        // RecordAudioActivity returns its uri and file under the keys "audioUri"
                        // and "audioFile".
                        this.resourceUri = (Uri) data.getExtras().get("audioUri");
                        this.resourceFile = (File) data.getExtras().get("audioFile");

                        String audioMimeType = AudioService.getMimeType();
                        // Built directly with media id 0, since the audio file does not go through
                        // the media scanner here.
                        Resource resource = new Resource(this.resourceUri, 0L, audioMimeType);
                        observation.setResource(resource);

                        ImageView thumbnailView = findViewById(R.id.obs_preview);
                        thumbnailView.setVisibility(View.VISIBLE);
                        // Audio has no bitmap thumbnail, so a generic audio icon is shown.
                        thumbnailView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_audiofile_black));

                        this.setThumbnailClickListener();
                        this.getCurrentLocation();

                        // The title candidate is the last segment of the uri, the file name.
                        this.replaceTitle(this.resourceUri.getLastPathSegment());
                    }
                    break;
                }

                // Picture or video picked from the gallery
                case CameraService.RESULT_FROM_GALLERY: {

                    if (data != null && data.getData() != null) {

                        try {
                            // Resolves the picked content uri to a file path; a null path is
                            // treated like an unsupported type.
                            String realPath = CameraService.getPath(this.getContentResolver(), data.getData());

                            if (realPath != null && (realPath.endsWith("jpg") || realPath.endsWith("mp4"))) {

                                // Only paths ending in jpg or mp4 get a fresh destination file;
                                // any other item is refused like one with no path.
                                // The picked item is copied so the observation owns its own file.
                                if (realPath.endsWith("jpg")) {
                                    this.resourceFile = this.camera.createImageFile();

                                } else if (realPath.endsWith("mp4")) {
                                    this.resourceFile = this.camera.createVideoFile();
                                }

                                // Copies the picked file into the file just created, so later
                                // compression or deletion works on this copy.
                                Tools.copyFile(new File(realPath), this.resourceFile);
                                this.resourceUri = Uri.fromFile(this.resourceFile);

                                // Reads GPS from the copy's EXIF data. getLatLong returns latitude
                                // at index 0 and longitude at index 1, hence the swapped order
                                // below.
                                ExifInterface exif = new ExifInterface(this.resourceFile.getAbsolutePath());
                                double[] latLong = exif.getLatLong();

                                if (latLong != null) {

                                    this.observation.setLongitude(latLong[1]);
                                    this.observation.setLatitude(latLong[0]);

                                    this.setLocation(latLong[1], latLong[0]);
                                }

                                // Disabled whether or not coordinates were found; no device
                                // location is requested for a gallery item.
                                enableLocationButton(false);

                                // Applies the EXIF date, when there is one, in place of the time
                                // just stamped.
                                this.setResourceDateFromExif(this.resourceFile);

                                Switch compressionSwitch = findViewById(R.id.switch_compress);

                                boolean autoCompress = SharedPreferencesManager.getInstance(this).mustCompressObservations();
                                boolean needCompress = compressionSwitch.isChecked();

                                // Unlike the camera paths, compression here needs both the
                                // preference and the switch. For example, a user who checks the
                                // switch while the preference is off gets the file attached
                                // uncompressed.
                                if (autoCompress && needCompress) {

                                    if (realPath.endsWith("jpg")) {

                                        ProgressBar progressCompress = findViewById(R.id.compress_progressbar);
                                        progressCompress.setVisibility(View.VISIBLE);

                                        this.imgCompressor = new ImageCompressTask(this.resourceFile);
                                        this.imgCompressor.addObserver(this.compressionListener);
                                        this.imgCompressor.compress();

                                    } else if (realPath.endsWith("mp4")) {

                                        ProgressBar videoProgress = findViewById(R.id.compress_progressbar);
                                        videoProgress.setVisibility(View.VISIBLE);

                                        this.videoCompressor = new VideoCompressAsyncTask(this);
                                        this.videoCompressor.addObserver(this.compressionListener);
                                        this.videoCompressor.execute(this.resourceFile.getPath(), this.resourceFile.getParentFile().getPath());
                                    }
                                } else {

                                    this.addResourceToGallery();
                                    this.replaceTitle(this.resourceFile.getName());
                                }

                            } else {
                                // Shown for a null path or for anything other than jpg or mp4.
                                Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                            }

                        } catch (IOException err) {
                            // Reached when creating the destination file, copying it or reading
                            // its EXIF fails.
                            Log.e("MainActivity", "Can not get resource id ", err);
                            Toast.makeText(this, R.string.error_copy_resource, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }

                default:
                    break;
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {

            // The file made for a cancelled capture is deleted and forgotten. The gallery and the
            // recorder make none, so the file still attached, which previous holds, is kept. The
            // pending snapshot in previous is left untouched.
            if (this.resourceFile != null && (this.previous == null || !this.resourceFile.equals(this.previous.getResourceFile()))) {
                this.resourceFile.delete();
                this.resourceFile.deleteOnExit();
                this.resourceFile = null;
            }
        }
    }

    private void addResourceToGallery() {

        // The scanner registers the file and returns its content uri. That uri serves only to look
        // up the media id; the Resource itself keeps resourceUri, which is a file: uri on these
        // paths.
        this.camera.galleryAddPic(this.resourceFile, new MediaScannerConnection.OnScanCompletedListener() {

            public void onScanCompleted(String path, Uri uri) {
                // A scan that yields no path or uri attaches no Resource.
                if (path != null && uri != null) {

                    try {

                        long observationResourceId = CreateObservationActivity.this.camera.getResourceId(uri);
                        String observationResourceMimeType = CreateObservationActivity.this.camera.getMimeType(CreateObservationActivity.this.resourceUri);

                        Resource observationResource = new Resource(CreateObservationActivity.this.resourceUri, observationResourceId, observationResourceMimeType);
                        CreateObservationActivity.this.observation.setResource(observationResource);

                        final Bitmap thumbnail = observationResource.getThumbnail(CreateObservationActivity.this.getContentResolver());
                        // Without a thumbnail, the preview keeps its current look and gets no
                        // click listener.
                        if (thumbnail != null) {

                            // Do something on the UI thread (like update the thumbnail view).
                            CreateObservationActivity.this.runOnUiThread(() -> {

                                CreateObservationActivity.this.setThumbnail(thumbnail);
                                CreateObservationActivity.this.setThumbnailClickListener();
                            });
                        }

                    } catch (IOException err) {
                        Log.e("MainActivity", "getThumbnail failed", err);
                    }
                }
            }
        });
    }

    /**
     * onSaveInstanceState saves the current creation which is in progress
     *
     * @param outState is used to saved the current creation
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The mission is saved only together with the observation.
        if (this.observation != null) {

            outState.putParcelable("observation", this.observation);
            outState.putParcelable("mission", this.currentFieldMission);
        }

        if (this.previousDefaultTitle != null)
            outState.putString("previousDefaultTitle", previousDefaultTitle);

        // Written even when null, so a restored activity sees the same nulls.
        outState.putSerializable("resourceFile", this.resourceFile);
        outState.putParcelable("resourceUri", this.resourceUri);

        // Saved as a path string plus a uri; onCreate rebuilds the File from that path.
        if (this.previous != null
                && this.previous.getResourceFile() != null
                && this.previous.getResourceUri() != null) {

            outState.putString("previousResourceFilename", this.previous.getResourceFile().getPath());
            outState.putParcelable("previousResourceUri", this.previous.getResourceUri());
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.valid_menu, menu);
        // Returning true makes the menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.validate_creation: {

                // Both checks run before any dialog. checkTitle may fill an empty title with the
                // file name as it runs.
                boolean checkTitle = checkTitle();
                boolean checkLocation = checkLocation();

                // A missing title only shows an error; nothing is saved.
                if (!checkTitle) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.error)
                            .setMessage(R.string.title_required)
                            .setPositiveButton(android.R.string.ok, (dialog, id) -> {});
                    builder.create().show();
                }

                // A missing location asks for confirmation. "Yes" saves only if the title passed,
                // so when both checks fail two dialogs appear and "Yes" does nothing.
                if (!checkLocation) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.warning)
                            .setMessage(R.string.warning_no_location)
                            .setPositiveButton(R.string.yes, (dialog, id) -> {

                                if (checkTitle) {
                                    model.save(observation);
                                    confirmCreation();
                                    finish();
                                }

                            })
                            .setNegativeButton(R.string.no, null);
                    builder.create().show();
                }

                // Both checks passed: the draft is saved and the screen closes with no dialog.
                if (checkTitle && checkLocation) {

                    model.save(observation);
                    confirmCreation();
                    finish();
                }
                // The click is consumed whatever the outcome of the checks.
                return true;
            }
            case android.R.id.home:
                // app icon in action bar clicked; ask before cancelling the creation
                goBack();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private void setMissionSpinner() {

        Spinner missionsSpinner = findViewById(R.id.obs_spinner);
        // A mission from the intent becomes the only entry, is locked, and sets the mission id at
        // once.
        if (this.currentFieldMission != null) {

            String[] missions = new String[1];
            missions[0] = this.currentFieldMission.getTitle();

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.my_spinner_item, R.id.spinner_item_text_view, missions);

            missionsSpinner.setAdapter(adapter);
            missionsSpinner.setEnabled(false);

            this.observation.setMissionId(this.currentFieldMission.getMissionId());

        } else {

            MissionManager missionModel = MissionManager.getInstance(this.getApplication());
            // Copied into a list so that spinner positions map to fixed indices.
            final List<Mission> missionList = new ArrayList<>(missionModel.getOpenedMissions());

            // There is one slot more than there are missions; slot 0 means no mission. With 2 open
            // missions there are 3 items, and position 2 maps to missionList.get(1).
            String[] items = new String[missionList.size() + 1];
            items[0] = this.getResources().getString(R.string.none_f);

            int i = 1;
            Iterator<Mission> it = missionList.iterator();
            while (it.hasNext()) {
                Mission mission = it.next();
                items[i] = mission.getTitle();
                i++;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.my_spinner_item, R.id.spinner_item_text_view, items);
            adapter.setDropDownViewResource(R.layout.my_spinner_item);

            missionsSpinner.setAdapter(adapter);
            missionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                    // Position 0 clears the mission id; any other position p selects the mission
                    // at index p - 1.
                    if (pos > 0)
                        CreateObservationActivity.this.observation.setMissionId(missionList.get(pos - 1).getMissionId());
                    else
                        CreateObservationActivity.this.observation.setMissionId(null);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }


    private void getResourceFromGallery() {

        // Without permission, the permission is only requested; the user must press the button
        // again to pick.
        if (camera.checkPermission()) {

            // The first snapshot is kept so that a series of cancelled picks still refers to the
            // resource attached before them.
            if (this.previous == null)
                this.previous = new Previous(this.resourceUri, this.resourceFile);

            // Define an implicit intent to get a picture from the gallery
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/* video/*");

            // Verify that an activity can handle the intent
            if (intent.resolveActivity(this.getPackageManager()) != null)
                startActivityForResult(intent, CameraService.RESULT_FROM_GALLERY);

        } else {
            camera.requestPermission();
        }
    }

    private void getResourceFromCamera() {

        if (this.camera.checkPermission()) {

            // The current resource is saved before resourceFile is cleared below, so the old file
            // is still reachable for deletion.
            if (this.previous == null)
                this.previous = new Previous(this.resourceUri, this.resourceFile);

            // Define an implicit intent to get a picture from the camera
            Intent takePictureIntent = new Intent(this.camera.getImageCapture());

            // Verify that an activity can handle the intent
            if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {

                // Create the File where the photo should go
                this.resourceFile = null;
                try {
                    // The camera writes into this new file, whose path is given to it through
                    // EXTRA_OUTPUT.
                    this.resourceFile = this.camera.createImageFile();

                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e("MainActivity", "Can not create file for image ", ex);
                }

                // Continue only if the File was successfully created
                if (this.resourceFile != null) {

                    // Fix URI exposed : The exception is thrown because of the use of the file: scheme in the intent.
                    if (Build.VERSION.SDK_INT >= 24)
                        this.resourceUri = FileProvider.getUriForFile(this, "fr.galvirio.flegtwatch.app.fileprovider", this.resourceFile);

                    else
                        this.resourceUri = Uri.fromFile(this.resourceFile);

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.resourceUri);
                    // If file creation failed, resourceFile stays null and nothing is launched.
                    startActivityForResult(takePictureIntent, this.camera.getRequestCamera());
                }
            }
        } else {
            this.camera.requestPermission();
        }
    }

    private void getResourceVideo() {

        if (this.camera.checkPermission()) {

            // Same snapshot rule as for photos: only the first pending snapshot is kept.
            if (this.previous == null)
                previous = new Previous(this.resourceUri, this.resourceFile);

            // Define an implicit intent to get a video from the camera
            Intent takeVideoIntent = new Intent(this.camera.getVideoCapture());

            // Verify that an activity can handle the intent
            if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {

                // Create the File where the video should go
                this.resourceFile = null;
                try {
                    this.resourceFile = this.camera.createVideoFile();

                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e("MainActivity", "Can not create file for video ", ex);
                }

                // Continue only if the File was successfully created
                if (this.resourceFile != null) {

                    // Fix URI exposed : The exception is thrown because of the use of the file: scheme in the intent.
                    if (Build.VERSION.SDK_INT >= 24)
                        this.resourceUri = FileProvider.getUriForFile(this, "fr.galvirio.flegtwatch.app.fileprovider", this.resourceFile);
                    else
                        this.resourceUri = Uri.fromFile(this.resourceFile);

                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.resourceUri);

                    // MediaStore reads this limit in seconds; the toast below tells the user about
                    // the limit.
                    takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);

                    String toastMsg = this.getResources().getString(R.string.limit_duration_video);
                    Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();

                    // Checked a second time after the extras are added; the toast is shown either
                    // way.
                    if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(takeVideoIntent, this.camera.getRequestVideo());
                    }
                }
            }
        } else {
            camera.requestPermission();
        }
    }

    /**
     * No camera permission check here, since recording is done by RecordAudioActivity, and its
     * result comes back with code AudioService.REQUEST_AUDIO.
     */
    private void getResourceAudio() {

        // The snapshot is taken here as well, so a recording replaces and deletes the current
        // resource.
        if (this.previous == null)
            this.previous = new Previous(this.resourceUri, this.resourceFile);

        // An explicit intent to this app's own recorder activity.
        Intent takeAudioIntent = new Intent(this, RecordAudioActivity.class);

        if (takeAudioIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takeAudioIntent, AudioService.REQUEST_AUDIO);
        }
    }


    private void getCurrentLocation() {

        // A new service is made for each request, so earlier requests are not reused.
        LocationService locationService = new LocationService(this);
        LocationService.LocationResult locationResult = new LocationService.LocationResult() {

            @Override
            public void gotLocation(Location location) {

                // A null location leaves the coordinates unchanged; the button is still restored
                // below.
                if (location != null) {

                    // The draft is updated on the callback's thread, while the text change is
                    // posted to the UI thread.
                    CreateObservationActivity.this.observation.setLatitude(location.getLatitude());
                    CreateObservationActivity.this.observation.setLongitude(location.getLongitude());

                    CreateObservationActivity.this.runOnUiThread(() -> {
                        CreateObservationActivity.this.setLocation(location);
                    });
                }

                // Runs for every callback, with or without a location. After a successful fix the
                // button is visible again but stays disabled, because setLocation(Location) calls
                // enableLocationButton(false).
                CreateObservationActivity.this.runOnUiThread(() -> {

                    ProgressBar progressBar = findViewById(R.id.progressBar);
                    View imageButton = findViewById(R.id.obs_set_loc);

                    progressBar.setVisibility(View.GONE);
                    imageButton.setVisibility(View.VISIBLE);
                });
            }
        };

        ProgressBar progressBar = findViewById(R.id.progressBar);
        View imageButton = findViewById(R.id.obs_set_loc);

        // Swaps the button for a progress bar while waiting for the callback.
        imageButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Time out in 20 seconds
        boolean isAvailable = locationService.getLocation(20 * 1000L, locationResult);
        // A false return means the callback will not restore the button, so it is restored here.
        if (!isAvailable) {

            progressBar.setVisibility(View.GONE);
            imageButton.setVisibility(View.VISIBLE);
        }
    }

    private String setResourceDateFromExif(File resourceFile) {

        String resourceDate = null;

        try {
            ExifInterface exif = new ExifInterface(resourceFile.getAbsolutePath());
            // Reads the DateTime tag; files without it leave the date unchanged.
            String dateStr = exif.getAttribute(ExifInterface.TAG_DATETIME);

            if (dateStr != null) {

                resourceDate = Tools.getDateAsString(this, dateStr);

                // Set formatted date in date field
                this.setDate(resourceDate);

                // The long is parsed back from the formatted string, so the stored date keeps only
                // what that format holds.
                long dateAsLong = Tools.getDateAsLong(this, resourceDate);
                this.observation.setDate(dateAsLong);
            }

        } catch (IOException e) {
            // A file without readable EXIF data only logs; the date stamped earlier stays.
            Log.d("MainActivity", "Cannot read exif information from resource (" + resourceFile.getName() + ")");
        }

        return resourceDate;
    }


    private String getCurrentTitle() {

        // Returns "" when the view is missing, so replaceTitle still has a string to compare.
        EditText observationTitle = findViewById(R.id.obs_create_title);
        if (observationTitle != null) {
            return observationTitle.getText().toString();
        } else
            return "";
    }

    private void setTitle(String title) {

        EditText observationTitle = findViewById(R.id.obs_create_title);
        if (title != null && observationTitle != null) {
            observationTitle.setText(title);
        }
    }

    /**
     * Replaces the title only while the field still shows the last auto-filled value. With
     * previousDefaultTitle "a.jpg" and the field "a.jpg", a new file "b.mp4" becomes the title; if
     * the user had typed "River log", the field is kept.
     */
    private void replaceTitle(String newDefaultTitle) {

        String currentTitle = this.getCurrentTitle();

        if (this.previousDefaultTitle != null && this.previousDefaultTitle.equals(currentTitle)) {
            this.setTitle(newDefaultTitle);
            this.previousDefaultTitle = newDefaultTitle;
        }
    }

    private void setThumbnail(Bitmap thumbnail) {

        ImageView thumbnailView = findViewById(R.id.obs_preview);
        // A null bitmap still shows the preview, filled with a transparent color, so the area
        // stays visible and clickable.
        if (thumbnail != null && thumbnailView != null) {

            thumbnailView.setVisibility(View.VISIBLE);
            thumbnailView.setImageBitmap(thumbnail);

        } else if (thumbnailView != null) {

            thumbnailView.setVisibility(View.VISIBLE);
            thumbnailView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(getApplicationContext(), R.color.transparent)));
        }
    }

    private void setThumbnailClickListener() {

        ImageView thumbnailView = findViewById(R.id.obs_preview);
        if (thumbnailView != null) {

            thumbnailView.setOnClickListener(null);
            // Opens the resource in an external viewer and grants read access to the uri.
            thumbnailView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Resource obsResource = CreateObservationActivity.this.observation.getResource();
                    if (obsResource != null) {

                        Uri observationUri = obsResource.getPath();

                        if (observationUri != null) {

                            // file: uris are turned into media-store content uris. A mime type
                            // containing the video type uses the video lookup; everything else,
                            // audio included, uses the image lookup.
                            if ("file".equals(obsResource.getPath().getScheme())) {

                                Intent i = new Intent(Intent.ACTION_VIEW);

                                if (obsResource.getMimeType().contains(Resource.ResourceType.VIDEO.getMimeType()))
                                    i.setDataAndType(ObservationDetailFragment.getVideoContentUri(CreateObservationActivity.this, new File(observationUri.getPath())), obsResource.getMimeType());

                                else
                                    i.setDataAndType(ObservationDetailFragment.getImageContentUri(CreateObservationActivity.this, new File(observationUri.getPath())), obsResource.getMimeType());


                                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                if (i.resolveActivity(CreateObservationActivity.this.getPackageManager()) != null) {
                                    CreateObservationActivity.this.startActivity(i);
                                } else {
                                    Toast.makeText(CreateObservationActivity.this, R.string.no_video_player_found, Toast.LENGTH_SHORT).show();
                                }

                            } else if ("content".equals(obsResource.getPath().getScheme())) {

                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setDataAndType(observationUri, obsResource.getMimeType());
                                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                if (i.resolveActivity(CreateObservationActivity.this.getPackageManager()) != null) {
                                    CreateObservationActivity.this.startActivity(i);
                                } else {
                                    Toast.makeText(CreateObservationActivity.this, R.string.no_video_player_found, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    private void setDate(String formattedDate) {

        TextView observationDate = findViewById(R.id.obs_date);
        if (formattedDate != null && observationDate != null) {
            observationDate.setText(formattedDate);
        }
    }

    private void setLocation(Location location) {

        TextView observationLocation = findViewById(R.id.obs_create_location);
        if (observationLocation != null) {
            if (location != null) {

                observationLocation.setText(Tools.getFormattedLocation(location.getLongitude(), location.getLatitude()));
                enableLocationButton(false);

            } else {
                observationLocation.setText("");
            }
        }
    }

    private void setLocation(double longitude, double latitude) {

        TextView observationLocation = findViewById(R.id.obs_create_location);
        if (observationLocation != null) {

            observationLocation.setText(Tools.getFormattedLocation(longitude, latitude));
            enableLocationButton(false);

        }
    }

    private void enableLocationButton(boolean enabled) {

        ImageButton locButton = findViewById(R.id.obs_set_loc);

        if (locButton != null) {

            locButton.setEnabled(enabled);
            // A disabled button is drawn at half opacity.
            locButton.setAlpha((float) ((enabled) ? 1 : 0.5));
        }
    }

    private void enableCompressObsSwitch(boolean enabled) {

        Switch compressionSwitch = findViewById(R.id.switch_compress);
        // Acts only when the switch is checked, so an unchecked switch stays editable after
        // compression.
        if (compressionSwitch != null && compressionSwitch.isChecked()) {

            compressionSwitch.setEnabled(enabled);
            compressionSwitch.setClickable(enabled);
        }

    }

    private void setComment(String comment) {

        EditText observationComment = findViewById(R.id.obs_comment);
        if (observationComment != null)
            observationComment.setText(comment);
    }

    private boolean checkTitle() {

        TextView title = findViewById(R.id.obs_create_title);
        // An empty title falls back to the file name. Setting the text fires the title watcher,
        // which copies the name into the observation before it is saved.
        if (title != null && !TextUtils.isEmpty(title.getText()))
            return true;

        else if (this.resourceFile != null) {
            title.setText(this.resourceFile.getName());
            return true;
        }
        return false;
    }

    private boolean checkLocation() {

        TextView location = findViewById(R.id.obs_create_location);
        // Checks the displayed text, not the observation's coordinates.
        return (location != null && !TextUtils.isEmpty(location.getText()));
    }

    private void confirmCreation() {
        String notification = this.getResources().getString(R.string.confirm_creation);
        Toast.makeText(this, notification, Toast.LENGTH_SHORT).show();
    }

    private void deleteCreation() {

        // Only the current file is removed; a pending Previous snapshot is not touched.
        if (this.resourceFile != null) {

            // Scanning the path yields a content uri, which lets the media-store entry be deleted
            // along with the file.
            MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]{this.resourceFile.toString()}, null, (path, uri) -> {

                if (uri != null && path != null) {

                    ContentResolver contentResolver = CreateObservationActivity.this.getApplicationContext().getContentResolver();

                    if (contentResolver != null) {
                        contentResolver.delete(uri, null, null);
                        new File(path).delete();
                    }
                }
            });
        }
    }

    /**
     * Cancelling needs confirmation. "Yes" deletes the current file, returns RESULT_CANCELED and
     * closes; "No" keeps editing.
     */
    private void goBack() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.obs_creation)
                .setMessage(R.string.warning_cancel_obs_creation)
                .setPositiveButton(R.string.yes, ((dialog, id) -> {

                    CreateObservationActivity.this.deleteCreation();

                    Intent result = new Intent();
                    CreateObservationActivity.this.setResult(Activity.RESULT_CANCELED, result);

                    CreateObservationActivity.this.finish();
                }))

                .setNegativeButton(R.string.no, ((dialog, id) -> {}))

                .create().show();
    }

    @Override
    public void onBackPressed() {
        // Sends the system back action through the same confirmation as the up button.
        this.goBack();
    }


    // ###########################################################
    // #########        COMPRESSION TASKS LISTENER        #########
    // ###########################################################
    private class CompressTaskListenerImpl implements CompressTaskListener {

        /**
         * Runs the same steps as the uncompressed result paths on the compressed file, then marks
         * the observation compressed and detaches from both task fields.
         */
        @Override
        public void compressionSuccess(File file) {

            // The switch is checked at this point, so this locks it and the file cannot be
            // compressed a second time.
            enableCompressObsSwitch(false);

            String toastMsg = CreateObservationActivity.this.getResources().getString(R.string.success_compress);
            Toast.makeText(CreateObservationActivity.this, toastMsg, Toast.LENGTH_SHORT).show();

            ProgressBar compressProgressbar = CreateObservationActivity.this.findViewById(R.id.compress_progressbar);
            if (compressProgressbar != null)
                compressProgressbar.setVisibility(View.GONE);

            // The compressed output becomes the current resource, and its uri is a file: uri.
            CreateObservationActivity.this.resourceFile = file;
            CreateObservationActivity.this.resourceUri = Uri.fromFile(CreateObservationActivity.this.resourceFile);

            addResourceToGallery();
            replaceTitle(CreateObservationActivity.this.resourceFile.getName());

            setResourceDateFromExif(CreateObservationActivity.this.resourceFile);

            observation.setCompressed(true);

            // Both fields are cleared whichever task finished, so no finished task keeps this
            // listener.
            if (imgCompressor != null) {
                imgCompressor.removeObserver(this);
                imgCompressor = null;
            }

            if (videoCompressor != null) {
                videoCompressor.removeObserver(this);
                videoCompressor = null;
            }
        }

        @Override
        public void compressionFailed() {

            String toastMsg = CreateObservationActivity.this.getResources().getString(R.string.error_compression);
            Toast.makeText(CreateObservationActivity.this, toastMsg, Toast.LENGTH_SHORT).show();

            ProgressBar compressProgressbar = CreateObservationActivity.this.findViewById(R.id.compress_progressbar);
            if (compressProgressbar != null)
                compressProgressbar.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the uri and file attached before a capture was launched, so they can be deleted once a
     * replacement arrives. Both may be null when nothing was attached yet.
     */
    private class Previous {

        private Uri        resourceUri;
        private File       resourceFile;

        Previous(Uri uri, File file) {
            this.resourceUri = uri;
            this.resourceFile = file;
        }

        Uri getResourceUri() {
            return this.resourceUri;
        }

        File getResourceFile() {
            return this.resourceFile;
        }

        /**
         * Uses the same scan-then-delete steps as deleteCreation: the scanner supplies the content
         * uri, then the media-store entry and the file are deleted. A null file does nothing.
         */
        public void delete() {

            if (this.resourceFile != null) {

                MediaScannerConnection.scanFile(CreateObservationActivity.this.getApplicationContext(), new String[]{this.resourceFile.toString()}, null, (path, uri) -> {

                    if (uri != null && path != null) {

                        ContentResolver contentResolver = CreateObservationActivity.this.getApplicationContext().getContentResolver();

                        if (contentResolver != null) {
                            contentResolver.delete(uri, null, null);
                            new File(path).delete();
                        }
                    }
                });
            }
        }
    }
}
