/*
 * Edits a working copy of the currently selected observation. The title and comment fields and the
 * mission spinner write straight into that copy through their listeners. The capture buttons and
 * location editing are disabled. For image and video resources, a switch can start compression of
 * a ".jpg" or ".mp4" file. The inner listener then registers the compressed file with the gallery,
 * swaps it in as the copy's resource and refreshes the preview. The copy is saved in the instance
 * state, so edits survive recreation. The options menu ends editing: validate returns the copy
 * with RESULT_OK only when the title is non-empty, and home returns it with RESULT_CANCELED.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditObservationFragment extends Fragment {

    private String fragmentName;
    /**
     * The working copy that every listener mutates and that is handed back in the result intent.
     * It stays null only if there is neither saved state nor an activity at creation.
     */
    private Observation observation;
    /**
     * One listener shared by whichever compression task the switch starts.
     */
    private CompressTaskListener compressionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentName = getString(R.string.edit);
        // Restoring from the bundle takes precedence, so edits and a resource already swapped by
        // compression survive recreation instead of being replaced by a fresh copy.
        if (savedInstanceState != null) {
            observation = savedInstanceState.getParcelable("observation");
        } else if (getActivity() != null) {
            // Work on a copy so the selected observation is untouched until validation
            observation = ObservationManager.getInstance(getActivity().getApplication()).getSelected().copy();
        }

        compressionListener = new CompressTaskListenerImpl();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Without this, onCreate would copy the selected observation again after recreation and
        // lose the edits made so far.
        outState.putParcelable("observation", observation);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_edit_observation, container, false);

        final TextView dateLabelView = (TextView) rootView.findViewById(R.id.obs_label_date);
        Drawable calendar = ContextCompat.getDrawable(rootView.getContext(), R.drawable.ic_date);
        dateLabelView.setCompoundDrawablesWithIntrinsicBounds(calendar, null, null, null);

        final TextView locationLabel = (TextView) rootView.findViewById(R.id.obs_label_location);
        Drawable loc = ContextCompat.getDrawable(rootView.getContext(), R.drawable.ic_location);
        locationLabel.setCompoundDrawablesWithIntrinsicBounds(loc, null, null, null);

        final TextView commentLabel = (TextView) rootView.findViewById(R.id.obs_label_comment);
        Drawable comment = ContextCompat.getDrawable(rootView.getContext(), R.drawable.ic_comment);
        commentLabel.setCompoundDrawablesWithIntrinsicBounds(comment, null, null, null);

        // Pans the window so the focused field stays visible, instead of resizing the layout under
        // the keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setHasOptionsMenu(true);

        // The existing resource cannot be replaced here, so the four capture and gallery buttons
        // are dimmed and made unclickable.
        disableButton((ImageButton) rootView.findViewById(R.id.photo_btn));
        disableButton((ImageButton) rootView.findViewById(R.id.video_btn));
        disableButton((ImageButton) rootView.findViewById(R.id.audio_btn));
        disableButton((ImageButton) rootView.findViewById(R.id.gallery_btn));

        // When no thumbnail is available, the preview keeps its layout default and no click
        // listener is attached.
        Bitmap bm = observation.getResource().getThumbnail(getContext().getContentResolver());
        if (bm != null)
            setThumbnail(rootView, bm);

        final Switch compressSwitch = (Switch) rootView.findViewById(R.id.switch_compress);
        Resource resource = observation.getResource();
        String mime = resource.getMimeType();
        // Plain text and audio resources never offer compression; every other MIME type shows the
        // switch.
        if (mime.equals("text/plain") || mime.equals(AudioService.getMimeType()))
            compressSwitch.setVisibility(View.GONE);
        else {
            boolean isCompressed = observation.isCompressed();
            compressSwitch.setChecked(isCompressed);

            // A resource that is already compressed locks the switch on, so compression cannot be
            // started twice or appear undone.
            if (isCompressed) {
                compressSwitch.setChecked(true);
                compressSwitch.setEnabled(false);
                compressSwitch.setClickable(false);
            }
            // The extension is compared with the leading dot included. Any extension other than
            // ".jpg" or ".mp4", for example ".png", falls through the switch below and starts
            // nothing, although the switch still shows as checked.
            final String extension = FileUtils.getExtension(resource.getPath().getPath());
            // Only checking the switch acts; unchecking it does not revert a compression that has
            // already run.
            compressSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    File toCompress = null;
                    try {
                        // If the file cannot be obtained, a toast is shown and toCompress stays
                        // null, so no task is started.
                        toCompress = resource.getFile(getContext().getContentResolver());
                    } catch (IOException e) {
                        Toast.makeText(getContext(), R.string.resource_not_found, Toast.LENGTH_SHORT).show();
                    }

                    if (toCompress != null && extension != null) {
                        switch (extension) {
                            case ".jpg":
                                ImageCompressTask compressTask = new ImageCompressTask(toCompress);
                                compressTask.addObserver(compressionListener);
                                compressTask.compress();
                                break;
                            case ".mp4":
                                // The video task receives the source path and the path of its
                                // parent directory as its two arguments.
                                VideoCompressAsyncTask vTask = new VideoCompressAsyncTask(getContext());
                                vTask.addObserver(compressionListener);
                                vTask.execute(toCompress.getPath(), toCompress.getParentFile().getPath());
                                break;
                        }
                    }
                }
            });
        }

        String title = observation.getTitle();
        // The title is filled in before the watcher is attached, so setting the initial text does
        // not write back into the observation.
        setTitle(rootView, title);

        EditText titleEdit = (EditText) rootView.findViewById(R.id.obs_create_title);
        // Only afterTextChanged does work: each keystroke stores the full current text as the
        // title.
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (observation != null)
                    observation.setTitle(s.toString());
            }
        });

        setMissionSpinner(rootView);
        setDate(rootView, observation.getFormattedDate(getContext()));
        // This Location is only a holder for the stored coordinates. Because it is never null, the
        // field always shows formatted coordinates, even when both values are zero.
        Location loc1 = new Location("");
        loc1.setLatitude(observation.getLatitude());
        loc1.setLongitude(observation.getLongitude());
        setLocation(rootView, loc1);
        // The location is shown read-only; the button that would set it is hidden.
        disableEditLocation(rootView);

        // As with the title, the comment text is set before its watcher is added, to avoid a
        // redundant write-back.
        setComment(rootView, observation.getComment());
        EditText commEdit = (EditText) rootView.findViewById(R.id.obs_comment);
        commEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (observation != null)
                    observation.setComment(s.toString());
            }
        });

        return rootView;
    }

    /**
     * Fills the spinner with an extra leading "none" entry followed by the opened missions, newest
     * first. Spinner position i maps to missions.get(i - 1).
     */
    private void setMissionSpinner(View rootView) {
        Spinner dynamicSpinner = (Spinner) rootView.findViewById(R.id.obs_spinner);

        MissionManager mm = MissionManager.getInstance(getActivity().getApplication());
        final List<Mission> missions = new ArrayList<>(mm.getOpenedMissions());
        // Comparing o2 against o1 sorts by creation date in descending order: creation dates 100
        // and 200 become the order 200, 100.
        Collections.sort(missions, (o1, o2) -> Long.compare(o2.getCreationDate(), o1.getCreationDate()));

        // First entry stands for "no mission"
        String[] items = new String[missions.size() + 1];
        items[0] = getResources().getString(R.string.none_f);
        int pos = 1;
        for (Mission m : missions)
            items[pos++] = m.getTitle();

        ArrayAdapter<String> dynamicSpinnerAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.my_spinner_item,
                R.id.spinner_item_text_view,
                items);
        dynamicSpinnerAdapter
                .setDropDownViewResource(R.layout.my_spinner_item);
        dynamicSpinner.setAdapter(dynamicSpinnerAdapter);

        // Preselects the observation's mission, shifted by one for the leading entry. If missions
        // B (200) and A (100) are listed and the observation belongs to A, i is 1 and position 2
        // is selected. A mission that is not among the opened ones leaves position 0 selected.
        if (observation.getMissionId() != null)
            for (int i = 0; i < missions.size(); ++i) {
                Mission mission = missions.get(i);
                if (mission.getMissionId().equals(observation.getMissionId())) {
                    dynamicSpinner.setSelection(i + 1);
                    break;
                }
            }
        dynamicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 clears the mission; any other position stores the id of the mission
                // one index lower.
                if (i > 0)
                    observation.setMissionId(missions.get(i - 1).getMissionId());
                else
                    observation.setMissionId(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Collapses the activity's app bar and titles it with the fragment name. This happens only
     * when both views exist and an observation is loaded.
     */
    private void setToolbar() {

        Activity activity = getActivity();
        AppBarLayout appBarLayout = (AppBarLayout) activity.findViewById(R.id.app_bar);
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout);

        if (appBarLayout != null && collapsingToolbarLayout != null && observation != null) {
            collapsingToolbarLayout.setTitle(fragmentName);
            appBarLayout.setExpanded(false);
        }
        setHasOptionsMenu(true);
    }

    private void setTitle(final View rootView, final String title) {
        final EditText titleView = (EditText) rootView.findViewById(R.id.obs_create_title);

        // A null title leaves the field as inflated, empty.
        if (title != null && titleView != null)
            titleView.setText(title);
    }

    private void setThumbnail(final View rootView, final Bitmap thumbnail) {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.obs_preview);
        if (thumbnail != null && imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(thumbnail);
            setThumbnailClickListener(rootView);
        }
    }

    /**
     * Runs each time a thumbnail is set, including after compression. The click handler reads the
     * observation's resource at click time, so it always opens the current one.
     */
    private void setThumbnailClickListener(View rootView) {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.obs_preview);
        if (imageView != null) {
            imageView.setOnClickListener(null);

            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final Resource resource = observation.getResource();
                    if (resource != null) {
                        Uri uri = resource.getPath();
                        if (uri != null) {
                            // A file URI is turned into a content URI before being shared with a
                            // viewer, together with a read grant. A content URI is passed as is.
                            // Any other scheme, or a null path, makes the click do nothing.
                            if ("file".equals(resource.getPath().getScheme())) {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                final File file = new File(uri.getPath());
                                intent.setDataAndType(ObservationDetailFragment.getImageContentUri(getActivity(), file), resource.getMimeType());
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            } else if ("content".equals(resource.getPath().getScheme())) {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, resource.getMimeType());
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            }
                        }
                    }
                }
            });
        }
    }

    private void setDate(final View rootView, final String date) {
        TextView textView = (TextView) rootView.findViewById(R.id.obs_date);
        if (date != null && textView != null)
            textView.setText(date);
    }

    /**
     * A null location clears the text. Note that Tools.getFormattedLocation receives longitude
     * first, then latitude.
     */
    private void setLocation(final View rootView, final Location location) {
        TextView locView = (TextView) rootView.findViewById(R.id.obs_create_location);
        if (locView != null) {
            if (location != null)
                locView.setText(Tools.getFormattedLocation(location.getLongitude(), location.getLatitude()));
            else
                locView.setText("");
        }
    }

    private void setComment(final View rootView, final String comment) {
        final TextView commentView = (TextView) rootView.findViewById(R.id.obs_comment);
        if (comment != null && commentView != null)
            commentView.setText(comment);
    }

    private void disableEditLocation(View rootView) {
        if (rootView != null) {
            final ImageButton button = (ImageButton) rootView.findViewById(R.id.obs_set_loc);
            if (button != null) {
                // INVISIBLE keeps the button's space in the layout, so the surrounding views do
                // not shift.
                button.setVisibility(View.INVISIBLE);
                button.setClickable(false);
            }
        }
    }

    /**
     * The button stays enabled but ignores clicks and is drawn at half opacity.
     */
    private void disableButton(final ImageButton button) {
        button.setClickable(false);
        button.setAlpha(0.5f);
    }

    private void enableSwitch(boolean enable) {
        // Compression can report after the view is destroyed; in that case getView() is null and
        // nothing is changed.
        if (getView() != null) {
            Switch aSwitch = (Switch) getView().findViewById(R.id.switch_compress);
            if (aSwitch != null) {
                aSwitch.setEnabled(enable);
                aSwitch.setClickable(enable);
            }
        }
    }

    /**
     * Reads the on-screen field rather than the observation. Any non-empty text passes, including
     * spaces only, and a missing field counts as invalid.
     */
    private boolean isTitleValid(View view) {
        final TextView title = (TextView) view.findViewById(R.id.obs_create_title);
        return title != null && !TextUtils.isEmpty(title.getText());
    }

    /**
     * Even on cancel, the edited copy travels in the result with RESULT_CANCELED; the receiving
     * activity decides whether to use it.
     */
    public void cancelEdition(FragmentActivity activity) {
        Intent result = new Intent();
        result.putExtra("observation", observation);
        activity.setResult(Activity.RESULT_CANCELED, result);
        activity.finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.valid_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final FragmentActivity activity = getActivity();
        switch (item.getItemId()) {
            case android.R.id.home:
                cancelEdition(activity);
                return true;
            case R.id.validate_creation:
                final View rootView = getView();
                // Only validation with a non-empty title finishes with RESULT_OK. Otherwise a
                // dialog explains that a title is required and the user stays on the screen.
                if (isTitleValid(rootView)) {
                    if (activity != null) {
                        Intent result = new Intent();
                        result.putExtra("observation", observation);
                        activity.setResult(Activity.RESULT_OK, result);
                        activity.finish();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.error)
                            .setMessage(R.string.title_required)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // OK only dismisses the dialog; the edits remain in place.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.create().show();
                }
                return true;
            // Items this fragment does not handle go to the default handling.
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the outcome of either compression task and updates the working copy and the view to
     * match.
     */
    private class CompressTaskListenerImpl implements CompressTaskListener {

        @Override
        public void compressionSuccess(final File result) {
            // Success locks the switch so the new compressed resource cannot be compressed again.
            enableSwitch(false);
            if (result != null) {
                Uri mUri = Uri.fromFile(result);
                // The result is only applied when there is a file and an attached activity;
                // otherwise only the switch is locked.
                if (mUri != null && mUri.getLastPathSegment() != null && getActivity() != null) {
                    CameraService.addToGallery(getActivity(), result, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            if (path != null && uri != null && uri.getLastPathSegment() != null) {
                                // The scanned URI's last segment is parsed as the MediaStore id,
                                // so a URI ending in "42" yields 42. A non-numeric segment would
                                // throw NumberFormatException here.
                                final long mediaStoreId = Long.parseLong(uri.getLastPathSegment());
                                final String mMime = FileUtils.getMimeType(result);
                                try {
                                    // The old resource is removed from the gallery before the
                                    // swap. A failure to get its file is ignored, so the swap
                                    // still happens.
                                    CameraService.removeFromGallery(getActivity(), observation.getResource().getFile(getActivity().getContentResolver()));
                                } catch (IOException ignored) {}
                                // The new resource keeps the file URI of the compressed output as
                                // its path, alongside the MediaStore id from the scan and the MIME
                                // type read from the file.
                                final Resource mResource = new Resource(mUri, mediaStoreId, mMime);
                                observation.setResource(mResource);
                                observation.setCompressed(true);
                                final Bitmap bitmap = mResource.getThumbnail(getActivity().getContentResolver());
                                if (bitmap != null) {
                                    // The scan callback is not guaranteed to run on the main
                                    // thread, so the preview update is posted to the UI thread.
                                    getActivity().runOnUiThread(() -> setThumbnail(getView(), bitmap));
                                }
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void compressionFailed() {
            // Failure re-enables the switch and shows a toast. Because the switch stays checked, a
            // retry requires unchecking and checking it again.
            enableSwitch(true);
            Toast.makeText(getContext(), R.string.error_compression, Toast.LENGTH_SHORT).show();
        }
    }

}
