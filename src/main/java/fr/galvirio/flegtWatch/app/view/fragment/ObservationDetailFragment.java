/*
 * Shows one observation's details and lets the user edit it, attach it to a mission, compress its
 * media or delete it. onCreate takes the observation from saved state or from ObservationManager's
 * current selection, and onCreateView and onResume fill the text fields from it. setToolbar fills
 * the host activity's collapsing header with a preview that opens the media in an outside viewer.
 * Menu items lead to dialogs, and a compression task reports back through the inner listener,
 * which swaps the resource, saves it through ObservationManager and updates the volume label. The
 * alertDialog field holds the progress dialog from launchCompressionTask until a listener callback
 * dismisses it.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.iceteck.silicompressorr.FileUtils;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.model.Resource;
import fr.galvirio.flegtWatch.app.service.AudioService;
import fr.galvirio.flegtWatch.app.service.CameraService;
import fr.galvirio.flegtWatch.app.task.CompressTaskListener;
import fr.galvirio.flegtWatch.app.task.ImageCompressTask;
import fr.galvirio.flegtWatch.app.task.VideoCompressAsyncTask;
import fr.galvirio.flegtWatch.app.utils.Tools;
import fr.galvirio.flegtWatch.app.view.activity.EditObservationActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Show all the details of an observation.
 */
public class ObservationDetailFragment extends Fragment {

    /**
     * Request code for EditObservationActivity; onActivityResult acts only on results that carry
     * this code.
     */
    private static final int EDIT_OBS = 852;

    /**
     * Get the image location for an image file.
     * Inserts the file into the gallery if it isn't there yet.
     * Return null if the file doesn't exist.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        // The absolute path is matched against the media store's DATA column, so the same file
        // always finds the same gallery row.
        String filePath = imageFile.getAbsolutePath();
        // Asks only for the _ID of rows whose DATA equals the path; the path is passed as a bound
        // selection argument rather than joined into the selection text.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ", new String[] { filePath },
                null);
        // moveToFirst returns false on an empty result, which sends a file the gallery doesn't
        // know yet to the insert branch.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            // Builds the item URI by appending the row id to the images collection URI, e.g. id 42
            // gives the collection URI followed by "/42".
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
        } else {
            // The cursor is closed on this path too, since an empty result still holds one.
            if (cursor != null) cursor.close();
            // Only a file that exists gets a new gallery row; for a missing file null is returned,
            // and the caller passes it on as the intent data.
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                // insert returns the URI of the new row, created with only the DATA column set.
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Get the Video location for an Video file.
     * Inserts the file into the gallery if it isn't there yet.
     * Return null if the file doesn't exist.
     */
    public static Uri getVideoContentUri(Context context, File videoFile) {
        // Same lookup and insert as getImageContentUri, run against the video collection instead
        // of the images one.
        String filePath = videoFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI ,
                new String[] { MediaStore.Video.Media._ID },
                MediaStore.Video.Media.DATA + "=? ", new String[] { filePath },
                null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            // Item URI is the video collection URI with the row id appended.
            return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
        } else {
            if (cursor != null) cursor.close();
            // As for images: existing files are inserted, missing ones give null.
            if (videoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }


    /**
     * The observation on screen. It is changed in place by edits, mission choice and compression,
     * and each change is saved through ObservationManager.
     */
    private Observation observation;
    /**
     * Progress dialog shown while compression runs; both listener callbacks dismiss it.
     */
    private AlertDialog alertDialog;
    /**
     * One listener for the fragment's life, registered with every compression task this fragment
     * starts.
     */
    private CompressTaskListener compressionListener;


    public ObservationDetailFragment() {
        super();

        // Made in the constructor so launchCompressionTask and its failure path always have a
        // listener to call.
        this.compressionListener = new CompressTaskListenerImpl();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the manager, so a recreated fragment keeps the instance it had,
        // edits included.
        if (savedInstanceState != null) {
            this.observation = savedInstanceState.getParcelable("observation");

        } else if (this.getActivity() != null) {
            // With no saved state and no activity the observation stays null, and the view shows
            // only its labels.
            this.observation = ObservationManager.getInstance(this.getActivity().getApplication()).getSelected();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set the view
        View result = inflater.inflate(R.layout.fragment_obs_detail, container, false);
        // Each label gets its icon as a start drawable; null for the other three sides leaves them
        // empty.
        TextView tvMissionLabel = (TextView) result.findViewById(R.id.obs_detail_label_mission);
        tvMissionLabel.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(result.getContext(), R.drawable.ic_mission) , null, null, null);
        TextView tvDateLabel = (TextView) result.findViewById(R.id.obs_detail_label_date);
        tvDateLabel.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(result.getContext(), R.drawable.ic_date), null, null, null);
        TextView tvLocationLabel = (TextView) result.findViewById(R.id.obs_detail_label_location);
        tvLocationLabel.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(result.getContext(), R.drawable.ic_location), null, null, null);
        TextView tvCommentLabel = (TextView) result.findViewById(R.id.obs_detail_label_comment);
        tvCommentLabel.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(result.getContext(), R.drawable.ic_comment), null, null, null);


        // Fields are filled only when an observation exists; otherwise the layout's defaults stay.
        if (this.observation != null) {
            this.setTitle(result, this.observation.getTitle());
            this.setMission(result, this.observation.getMissionId());
            this.setDate(result, this.observation.getFormattedDate(result.getContext()));
            this.setLocation(result, this.observation.getLongitude(), this.observation.getLatitude());
            this.setComment(result, this.observation.getComment());
            // The volume comes from ObservationManager and is turned into readable text for the
            // compressed label.
            long volume = ObservationManager.getInstance(this.getActivity().getApplication()).getVolume(this.observation);
            this.setIsCompressed(result, this.observation.isCompressed(), Tools.stringifyVolume(result.getContext(), volume));
        }

        // Handle fab button
        FloatingActionButton fab = (FloatingActionButton) this.getActivity().findViewById(R.id.fab);
        // The fab belongs to the host activity. It is hidden when there is nothing to edit or the
        // observation is uploaded.
        if (fab != null && (this.observation == null || this.observation.isUploaded())) {
            // Editing is only available for observations not yet uploaded
            fab.hide();

        } else if (fab != null) {
            // EditObservationActivity gets no extras here; its result comes back to
            // onActivityResult under EDIT_OBS.
            fab.setOnClickListener((View v) -> {
                Intent intent = new Intent(this.getActivity(), EditObservationActivity.class);
                startActivityForResult(intent, EDIT_OBS);
            });
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header is rebuilt on every resume so the preview follows a resource changed by
        // editing or compression.
        this.setToolbar();

        View view = this.getView();
        if (this.observation != null && view != null) {
            // Title, comment and mission are refreshed because onActivityResult and chooseMission
            // change them while the view lives; date, location and volume are not refreshed here.
            this.setTitle(view, this.observation.getTitle());
            this.setComment(view, this.observation.getComment());
            this.setMission(view, this.observation.getMissionId());

            // Uploaded observations lose the edit button here as well, matching the check in
            // onCreateView.
            if (this.observation.isUploaded()) {
                FloatingActionButton fab = (FloatingActionButton) this.getActivity().findViewById(R.id.fab);
                fab.hide();
            }
        }
    }

    /**
     * Save the observation instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under "observation", the key onCreate reads back.
        outState.putParcelable("observation", this.observation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result OK: the editor's returned observation supplies the fields copied below, and
        // edit's return value decides which toast appears.
        if (requestCode == EDIT_OBS && resultCode == Activity.RESULT_OK
                & data != null & this.getActivity() != null) {
            // Edit observation

            Observation fromIntent = data.getParcelableExtra("observation");
            ObservationManager om = ObservationManager.getInstance(this.getActivity().getApplication());

            // Only title, mission, comment, resource and its compressed flag are copied from the
            // returned observation. Every other field of the current instance is kept.
            this.observation.setTitle(fromIntent.getTitle());
            this.observation.setMissionId(fromIntent.getMissionId());
            this.observation.setComment(fromIntent.getComment());
            this.observation.setResource(fromIntent.getResource());
            this.observation.setCompressed(fromIntent.isCompressed());

            // ObservationManager.edit reports success as a boolean, which picks the message shown.
            if (om.edit(this.observation)) {
                Toast.makeText(this.getActivity(), R.string.observation_edited, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this.getActivity(), R.string.observation_not_edited, Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == EDIT_OBS && resultCode == Activity.RESULT_CANCELED
                & data != null & this.getActivity() != null) {
            // Compression canceled

            Observation fromIntent = data.getParcelableExtra("observation");
            // A canceled edit still returns an observation, because compression done in the editor
            // can't be undone. Its resource and compressed flag are saved, while title, mission
            // and comment changes are dropped.
            ObservationManager om = ObservationManager.getInstance(this.getActivity().getApplication());

            this.observation.setResource(fromIntent.getResource());
            this.observation.setCompressed(fromIntent.isCompressed());
            // Saved without checking the result; the toast below tells the user the compression
            // stays.
            om.edit(this.observation);

            Toast.makeText(this.getActivity(), R.string.compression_cant_undone, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflate menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without an observation there is nothing to attach, compress or delete.
        if (this.observation == null) {
            return;
        }
        // Items are then removed from the inflated menu according to the observation's state.
        inflater.inflate(R.menu.obs_details_menu, menu);

        // Attach is offered only while no mission is set; chooseMission calls
        // invalidateOptionsMenu after attaching, so the item then disappears.
        if (this.observation.getMissionId() != null) {
            menu.removeItem(R.id.obs_attach);
        }

        // Remove compression if the observation is already compressed.
        // Text and audio resources aren't compressed.
        String mimeType = this.observation.getResource().getMimeType();
        // MIME types are compared exactly here: "text/plain" and AudioService's type drop the
        // compress item, as does an observation already compressed.
        if (this.observation.isCompressed() || mimeType.equals("text/plain") || mimeType.equals(AudioService.getMimeType())) {
            menu.removeItem(R.id.obs_compress);
        }
    }

    /**
     * Handle the attach, compress and delete menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true so the selection is not passed on.
        switch (item.getItemId()) {

            case R.id.obs_attach:
                this.chooseMission();
                return true;

            case R.id.obs_compress:
                this.showAskCompressDialog();
                return true;

            case R.id.obs_delete:
                // Delete observation

                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                builder.setTitle(R.string.delete_confirmation_obs);

                // Removal happens only after the user confirms; finishing the activity then closes
                // the detail screen of an observation that no longer exists.
                builder.setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                    ObservationManager.getInstance(this.getActivity().getApplication()).remove(this.observation);
                    this.getActivity().finish();
                });

                // Empty listener: the button only closes the dialog.
                builder.setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> {
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return true;
        }

        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Initialize the toolbar.
     */
    private void setToolbar() {
        Activity activity = this.getActivity();
        // The header views live in the host activity's layout, not in this fragment's view, so
        // they are looked up on the activity; if either is missing the header setup is skipped.
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout);
        AppBarLayout appBarLayout = (AppBarLayout) activity.findViewById(R.id.app_bar);

        if (appBarLayout != null && collapsingToolbarLayout != null && this.observation != null) {
            appBarLayout.setExpanded(true);
            // Null title leaves the header free of text; the observation title is shown in the
            // fragment's own view.
            collapsingToolbarLayout.setTitle(null);

            Resource resource = this.observation.getResource();
            ImageView imgPreview = (ImageView) activity.findViewById(R.id.obs_preview);
            if (resource != null) {
                View playerIcon = activity.findViewById(R.id.icon_play);
                // The play icon is hidden for text resources, matched with contains, so any MIME
                // type holding the TEXT type's string counts as text.
                if (resource.getMimeType().contains(Resource.ResourceType.TEXT.getMimeType())) {
                    playerIcon.setVisibility(View.GONE);
                } else {
                    playerIcon.setVisibility(View.VISIBLE);
                }

                // The thumbnail is loaded through the content resolver from the resource itself.
                imgPreview.setImageBitmap(resource.getThumbnail(this.getContext().getContentResolver()));
            }

            // Add listener
            imgPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The resource is read at click time rather than captured, so one replaced by
                    // editing or compression is the one opened.
                    Resource resource = observation.getResource();
                    if (resource != null) {
                        Uri uri = resource.getPath();
                        if (uri != null) {
                            // A file URI is first turned into a media store content URI by
                            // getVideoContentUri or getImageContentUri, which may add the file to
                            // the gallery. Any MIME type not holding the VIDEO type is handled as
                            // an image.
                            if ("file".equals(resource.getPath().getScheme())) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                if (resource.getMimeType().contains(Resource.ResourceType.VIDEO.getMimeType())) {
                                    intent.setDataAndType(getVideoContentUri(getContext(), new File(uri.getPath())), resource.getMimeType());
                                } else {
                                    intent.setDataAndType(getImageContentUri(getContext(), new File(uri.getPath())), resource.getMimeType());
                                }

                                // Grants the viewer app read access to the URI passed in the
                                // intent.
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // resolveActivity returns null when no installed app handles the
                                // data and type; a toast is shown instead of calling
                                // startActivity, which would throw ActivityNotFoundException.
                                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(activity, R.string.no_video_player_found, Toast.LENGTH_SHORT).show();
                                }

                            } else if ("content".equals(resource.getPath().getScheme())) {
                                // Content URIs are handed to the viewer as they are. Schemes other
                                // than file and content do nothing on click.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, resource.getMimeType());
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(activity, R.string.no_video_player_found, Toast.LENGTH_SHORT).show();
                                }
                            }

                        }
                    }
                }

            });
        }

        // Called on every resume. onCreateOptionsMenu reads this.observation, so the menu is empty
        // while no observation is set.
        this.setHasOptionsMenu(true);
    }

    /**
     * Set the observation title.
     *
     * @param view the view to set the title on.
     * @param title the title to set.
     */
    private void setTitle(View view, String title) {
        // A null view or title leaves the current text, unlike setDate and setComment, which blank
        // their field on null.
        if (view != null && title != null) {
            TextView tvTitle = (TextView) view.findViewById(R.id.obs_detail_title);
            if (tvTitle != null) {
                tvTitle.setText(title);
            }
        }
    }

    /**
     * Set the mission title.
     */
    private void setMission(View view, String missionId) {

        TextView tvMission = (TextView) view.findViewById(R.id.obs_detail_mission);
        if (tvMission != null) {
            // No mission id shows the "none" text instead of a lookup.
            if (missionId == null) {
                tvMission.setText(this.getString(R.string.none_f));

            } else if (this.getActivity() != null) {
                MissionManager missionManager = MissionManager.getInstance(this.getActivity().getApplication());

                // Both the user's own and the shared missions are searched for the id.
                List<Mission> allMissions = new ArrayList<>();
                allMissions.addAll(missionManager.getMissions());
                allMissions.addAll(missionManager.getSharedMissions());

                // Get the mission title
                String title = null;
                // The loop does not stop at a match, so if two missions carry the same id, the
                // last one listed supplies the title.
                for (Mission m: allMissions) {
                    if (missionId.equals(m.getMissionId())) {
                        title = m.getTitle();
                    }
                }

                // If the mission isn't found, display the deleted mission placeholder
                if (title == null) {
                    title = this.getString(R.string.deleted_mission);
                    tvMission.setTypeface(tvMission.getTypeface(), Typeface.ITALIC);
                }

                // Reached only with an activity; without one the field keeps its earlier text.
                tvMission.setText(title);
            }
        }
    }

    /**
     * Set the date on the date text field.
     *
     * @param date the date as a formatted string.
     */
    private void setDate(View view, String date) {
        // A null date clears the field instead of keeping old text.
        if (date == null) {
            date = "";
        }

        // Date
        TextView tvDate = (TextView) view.findViewById(R.id.obs_detail_date);
        if (tvDate != null) {
            tvDate.setText(date);
        }
    }

    /**
     * Set the location on the location text field.
     */
    private void setLocation(View view, double longitude, double latitude) {
        // Longitude goes first, matching Tools.getFormattedLocation's order; a null result clears
        // the field.
        String location = Tools.getFormattedLocation(longitude, latitude);
        if (location == null) {
            location = "";
        }

        // Location
        TextView tvLocation = (TextView) view.findViewById(R.id.obs_detail_location);
        if (tvLocation != null) {
            tvLocation.setText(location);
        }
    }

    /**
     * Display a checkmark and the volume of the observation if compressed.
     */
    private void setIsCompressed(View view, boolean isCompressed, String volume) {

        // Both branches write the same field, picking the check or cross icon and the string; the
        // volume is passed to either format string.
        if (isCompressed) {
            TextView tvIsCompressed = (TextView) view.findViewById(R.id.obs_is_compressed);
            tvIsCompressed.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_check), null, null, null);
            tvIsCompressed.setText(this.getString(R.string.compressed, volume));

        } else {
            TextView tvIsCompressed = (TextView) view.findViewById(R.id.obs_is_compressed);
            tvIsCompressed.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_not_check), null, null, null);
            tvIsCompressed.setText(this.getString(R.string.not_compressed, volume));
        }
    }

    /**
     * Set the comment on the comment text field.
     *
     * @param comment the comment to display
     */
    private void setComment(View view, String comment) {
        // A null comment clears the field instead of leaving old text.
        if (comment == null) {
            comment = "";
        }

        // Comment
        TextView tvComment = (TextView) view.findViewById(R.id.obs_detail_comment);
        if (tvComment != null) {
            tvComment.setText(comment);
        }
    }

    /**
     * Allow the user to chose a mission.
     */
    private void chooseMission() {

        // Only opened missions are offered for attaching.
        MissionManager missionManager = MissionManager.getInstance(this.getActivity().getApplication());

        List<Mission> missions = new ArrayList<>(missionManager.getOpenedMissions());
        // Titles are kept in the same order as missions, so the list position clicked is also the
        // index into missions used by the OK button.
        String[] missionsTitles = new String[missions.size()];

        // Get titles
        int i = 0;
        for (Mission mission: missions) {
            missionsTitles[i] = mission.getTitle();
            i++;
        }

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

            // The same listener is given to the list and to both buttons, so this field carries
            // the chosen position from a list click to the OK click.
            private int selected = -1;

            @Override
            public void onClick(DialogInterface dialogInterface, int clickedButtonId) {
                // List clicks pass the item position (0 or more), while buttons pass the negative
                // BUTTON_POSITIVE (-1) and BUTTON_NEGATIVE (-2), so default sees only positions.
                // Example: tapping the third title stores 2, then OK attaches missions.get(2).
                switch (clickedButtonId) {

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel clears the choice so it isn't reused.
                        this.selected = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Nothing selected
                        if (this.selected < 0) {
                            break;
                        }
                        Mission mission = missions.get(this.selected);
                        // The mission id is set in memory before saving and stays set even if edit
                        // fails.
                        observation.setMissionId(mission.getMissionId());

                        ObservationManager obsManager = ObservationManager.getInstance(getActivity().getApplication());
                        // The label and menu are updated only when saving succeeds and the view
                        // still exists.
                        if (obsManager.edit(observation) && getView() != null) {
                            setMission(getView(), observation.getMissionId());

                            // Update menu
                            getActivity().invalidateOptionsMenu();
                        }
                        break;

                    default:
                        this.selected = clickedButtonId;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(R.string.choose_mission);
        // Initial checked item -1 means no title is preselected.
        builder.setSingleChoiceItems(missionsTitles, -1, dialogListener);
        builder.setPositiveButton(android.R.string.ok, dialogListener);
        builder.setNegativeButton(R.string.cancel, dialogListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showAskCompressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(this.getString(R.string.compress) +" ?")
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int id) -> {
                    // Starts compression; the progress dialog it opens replaces this question
                    // dialog.
                    this.launchCompressionTask();
                    dialog.dismiss();

                }).setNegativeButton(android.R.string.cancel, (DialogInterface dialog, int id) -> {
                    dialog.dismiss();
                });
        builder.show();
    }

    private void launchCompressionTask() {
        // The progress dialog opens first, so it is already up when a failure path below calls
        // compressionFailed, which dismisses it.
        this.showCompressionOnGoingDialog();

        Resource resource = this.observation.getResource();
        // FileUtils returns the extension with its dot, compared below as ".jpg" or ".mp4"; it
        // comes from the URI's path, not from the file found below.
        String extension = FileUtils.getExtension(resource.getPath().getPath());
        File resourceFile = null;

        try {
            // getFile may throw when the resource's file can't be reached; a toast is shown and
            // the null file leads to the failure call.
            resourceFile = resource.getFile(this.getContext().getContentResolver());
        } catch (IOException e) {
            Toast.makeText(this.getContext(), R.string.resource_not_found, Toast.LENGTH_SHORT).show();
        }

        if (resourceFile != null && extension != null) {

            // Only .jpg and .mp4 start a task. Anything else, a file that cannot be found too, is
            // reported as a failed compression.
            switch (extension) {

                // The image task starts with compress(); returning skips the failure call at the
                // end.
                case ".jpg":
                    ImageCompressTask imgCompressionTask = new ImageCompressTask(resourceFile);
                    imgCompressionTask.addObserver(this.compressionListener);
                    imgCompressionTask.compress();
                    return;

                case ".mp4":
                    VideoCompressAsyncTask videoCompressionTask = new VideoCompressAsyncTask(this.getContext());
                    videoCompressionTask.addObserver(this.compressionListener);
                    // The video task is given the file's path and its parent directory's path as
                    // its two arguments.
                    videoCompressionTask.execute(new String[]{resourceFile.getPath(), resourceFile.getParentFile().getPath()});

                    return;
            }
        }
        // Reached for a missing file, a null extension or any extension other than the two above.
        this.compressionListener.compressionFailed();
    }

    private void showCompressionOnGoingDialog() {
        if (this.getActivity() != null) {
            // Inflated without a parent because the dialog supplies the container.
            View view = this.getActivity().getLayoutInflater().inflate(R.layout.progress_bar_block_ui, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getContext());
            // Not cancelable, so the user can't close it; only a listener callback dismisses it.
            dialogBuilder.setTitle(R.string.compression_on_going)
                    .setCancelable(false)
                    .setView(view);

            // show() returns the dialog, which is kept so the listener can dismiss it.
            this.alertDialog = dialogBuilder.show();
        }
    }

    /**
     * Show a dialog to inform the user that compression succeed.
     */
    private void showSuccessCompressionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

        builder.setMessage(R.string.success_compress)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int id) -> {
                    dialog.dismiss();
                }
        );
        builder.show();
    }

    /**
     * Show a dialog to inform the user that compression failed.
     */
    private void showErrorCompressionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

        builder.setMessage(R.string.error_compression)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int id) -> {
                            dialog.dismiss();
                        });
        builder.show();
    }

    /**
     * Inner class so its callbacks can reach the fragment's observation, alertDialog and views.
     */
    private class CompressTaskListenerImpl implements CompressTaskListener {

        public CompressTaskListenerImpl() {}

        @Override
        public void compressionSuccess(File result) {
            if (result != null) {
                // Uri.fromFile gives a file URI whose last segment is the file name; it becomes
                // the new resource's path.
                Uri resultUri = Uri.fromFile(result);
                if (resultUri != null && resultUri.getLastPathSegment() != null) {

                    // Add result to the gallery.
                    CameraService.addToGallery(getActivity(), result, (path, uri) -> {

                        if (path != null && uri != null && uri.getLastPathSegment() != null) {
                            // Create a new resource with the file in the gallery.
                            long mediaStoreId = Long.parseLong(uri.getLastPathSegment());
                            String mimeType = FileUtils.getMimeType(result);

                            // Remove from gallery
                            try {
                                // The old resource's file is taken out of the gallery before it is
                                // replaced; an IOException, such as for a deleted file, skips that
                                // step.
                                File file = observation.getResource().getFile(getActivity().getContentResolver());
                                CameraService.removeFromGallery(getActivity(), file);

                            } catch (IOException ex) {
                                // Case : file deleted
                            }

                            // The new resource points at the compressed file by file URI, media
                            // store id and its MIME type, and the flag marks the observation
                            // compressed so the compress item is dropped from the menu.
                            Resource resource = new Resource(resultUri, mediaStoreId, mimeType);
                            observation.setResource(resource);
                            observation.setCompressed(true);

                            ObservationManager obsManager = ObservationManager.getInstance(ObservationDetailFragment.this.getActivity().getApplication());
                            // Saved through the manager without checking the result; the menu and
                            // label updates follow either way.
                            obsManager.edit(observation);

                            // Update menu
                            getActivity().invalidateOptionsMenu();

                            // Display volume
                            long volume = obsManager.getVolume(observation);
                            // Posted with runOnUiThread, so the label update runs on the main
                            // thread whichever thread delivers the callback.
                            getActivity().runOnUiThread(() -> {setIsCompressed(getView(), true, Tools.stringifyVolume(getContext(), volume));});
                        }
                    });
                }
            }

            // Runs once the addToGallery call returns, not inside its callback; the progress
            // dialog closes and the success dialog opens.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            showSuccessCompressionDialog();
        }

        @Override
        public void compressionFailed() {
            // Failure closes the progress dialog, if one was shown, before reporting the error.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            showErrorCompressionDialog();
        }

    }

}
