/*
 * Shows one screenshot passed in the launching intent: its date, serial number, Bluetooth name, an
 * editable comment and the image loaded from its file path. Each edit that changes the comment is
 * written to the database and into the in-memory screenshot, and the current comment becomes the
 * body of a share intent that attaches the image through a FileProvider URI. Tapping the image
 * swaps in a full-screen layout and sets fullScreen; back then rebuilds the detail layout instead
 * of leaving. Delete asks for confirmation, removes the record by name and closes the activity
 * once the loader reports one result.
 */
package com.ca.x1146;

import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ca.x1146.communication.InstanceCommunicationCallBack;
import com.ca.x1146.database.AbstractDatabaseLoader;
import com.ca.x1146.database.DatabaseOperation;
import com.ca.x1146.database.ResponseReceiver;
import com.ca.x1146.models.Screenshot;
import com.ca.x1146.utils.GoogleAnalyticsUtils;
import com.ca.x1146.utils.SDCardManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class ScreenshotDetailActivity extends GeneralActivity {

    String TAG = ScreenshotDetailActivity.class.getSimpleName();
    Screenshot screenshot;
    ImageView screenshotImage;
    TextView contentTxt;
    EditText descriptionEdtTxt;
    Screenshot currentScreenshot;
    /**
     * Latest comment text, seeded from the screenshot in onCreate; edits are compared against it,
     * and it becomes the share body.
     */
    String mComment;
    /**
     * Set by onTextChanged when the text differs from mComment, then read and cleared by
     * afterTextChanged, so a save happens only for a real change.
     */
    boolean commentChanged = false;
    /**
     * True while the full-screen layout is shown; onBackPressed uses it to choose between
     * restoring the detail layout and leaving.
     */
    boolean fullScreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Gen_SetBottombar(BOTTOMBAR_NORMAL);
        Gen_SetMainLayout(R.layout.activity_screenshot_detail);
        Gen_SetActionbarTitle(getString(R.string.snapshot_detail), null);
        Gen_SetActionbarFirstIcon();
        screenshotImage = findViewById(R.id.ImgScreenshot);
        contentTxt = findViewById(R.id.txtContent);
        descriptionEdtTxt = findViewById(R.id.editDescription);

        currentScreenshot = getIntent().getExtras().getParcelable(SELECTED_SCREENSHOT_KEY);
        if (currentScreenshot != null) {
            mComment = currentScreenshot.getComment();
        }
        setViews(currentScreenshot);
        setBottombarDeleteIcon(mDeleteListener, null);
        Gen_SetActionbarFourthIcon(R.drawable.send_blanc, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GoogleAnalyticsUtils analyticsUtils = new GoogleAnalyticsUtils();
                analyticsUtils.addEventToAnalytics(ScreenshotDetailActivity.this, "ScreenshotDetailActivity", "Send_screenshot");
                // The body is mComment rather than the comment stored when the screen opened, so
                // text typed since then is sent.
                sendMail(currentScreenshot.getScreenshotName(), mComment, currentScreenshot.getImagepath());
            }
        });


    }

    private void sendMail(String title, String comment, String path) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        // Lets the receiving app read the content URI placed in EXTRA_STREAM.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, comment);
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for this provider authority.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ScreenshotDetailActivity.this, "com.ca.x1146.fileprovider", new File(path)));

        try{

            // If no app can handle the share, the exception is swallowed and nothing is shown.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.send_mail)), REQUEST_EXIT);
        }catch (ActivityNotFoundException ex){
        }
    }

    private void setViews(Screenshot s) {
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String content = "Serial #" + s.getSerialNumber()
                + " - " + s.getBluetoothName();


        contentTxt.setText(simple.format(s.getDate()) + "\n" + content);
        if (s.getComment() != null) {
            descriptionEdtTxt.setText(s.getComment());
            // Places the cursor after the text; afterTextChanged keeps mComment and the
            // screenshot's comment equal, so the two lengths match.
            descriptionEdtTxt.setSelection(mComment.length());
        }

        Picasso.with(this)
                .load("file://" + s.getImagepath())
                .error(R.drawable.ic_menu_block)
                .placeholder(R.drawable.ic_menu_block)
                .into(screenshotImage);

        screenshotImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullScreenLayout();
            }
        });


        ((EditText) findViewById(R.id.editDescription)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {

                Log.e(TAG, "onTextChanged");
                // The comparison ignores case, so changing only letter case, e.g. "Valve A" to
                // "valve a", leaves commentChanged false and nothing is saved.
                if (!((EditText) ScreenshotDetailActivity.this.findViewById(R.id.editDescription)).getText().toString().equalsIgnoreCase(mComment)) {
                    commentChanged = true;
                } else {
                    commentChanged = false;

                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                Log.e(TAG, "beforeTextChanged");

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.e(TAG, "afterTextChanged");
                if (commentChanged) {

                    // Each differing edit saves at once, one database operation per keystroke;
                    // mComment is updated first so the next keystroke is compared against the
                    // saved text.
                    mComment = ((EditText) ScreenshotDetailActivity.this.findViewById(R.id.editDescription)).getText().toString();
                    updateScreenshotComment(ScreenshotDetailActivity.this, mComment, s.getImagepath());
                    // Keeps the in-memory screenshot in step, so setViews after leaving full
                    // screen shows the edited comment.
                    currentScreenshot.setComment(mComment);
                    commentChanged = false;
                }
            }
        });

    }


    /**
     * Runs BDD_UPDATE_SCREENSHOT_COMMENT with the comment, keyed by image path. The result is only
     * logged: a non-empty list counts as success.
     */
    public void updateScreenshotComment(Context context, String comment, String path) {
        AbstractDatabaseLoader databaseLoader = new AbstractDatabaseLoader(context, new ResponseReceiver() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResponseReceived(List responsesaveData) {
                if (responsesaveData != null && !responsesaveData.isEmpty()) {
                    Log.e(TAG, "SUCCESS ");

                } else {
                    Log.e(TAG, "failed updateScreenshot");
                }
            }
        });
        DatabaseOperation operation = new DatabaseOperation(AbstractDatabaseLoader.BDD_UPDATE_SCREENSHOT_COMMENT, comment, path);
        databaseLoader.doExecute(operation);


    }

    /**
     * Shared by onCreate and onBackPressed, which both install it on the bottom bar delete icon.
     */
    View.OnClickListener mDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Show confirmation Dialog, which needs user response.

            mDialogFragment = Gen_ShowMessageDialog(R.string.delete_title, getString(R.string.delete_snapshot_msg), R.drawable.warning_blanc, true);
            // When Gen_ShowMessageDialog returns null, the click does nothing.
            if (mDialogFragment != null) {
                mDialogFragment.setButtonYes(getString(R.string.btn_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // YES button
                        mDialogFragment.dismiss();
                        // The dialog closes before the asynchronous delete starts; the activity
                        // finishes only later, from the loader callback.
                        deleteScreenShots(currentScreenshot, ScreenshotDetailActivity.this);
                    }
                });
                mDialogFragment.setButtonCancel(getString(R.string.btn_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO button
                        mDialogFragment.dismiss();
                    }
                });
                mDialogFragment.show(getSupportFragmentManager(), TAG);
            }

        }
    };

    private void deleteScreenShots(Screenshot screenshot, Context context) {
        AbstractDatabaseLoader databaseLoader = new AbstractDatabaseLoader(context, new ResponseReceiver() {
            @Override
            public void onStart() {
                Log.d(TAG, "deleteScreenShots:onStart");
            }

            @Override
            public void onResponseReceived(List responsesaveData) {
                // Only a response of exactly one element closes the activity; any other result
                // leaves it open without a message.
                if (responsesaveData != null && responsesaveData.size() == 1) {
                    Log.d(TAG, "deleteScreenShots:onResponseReceived" + responsesaveData.toString());

                    Gen_HideWaiting();
                    finish();
                }
            }
        });

        // The record is identified by screenshot name, whereas the comment update identifies it by
        // image path.
        DatabaseOperation operation = new DatabaseOperation(AbstractDatabaseLoader.BDD_DELETE_SCREENSHOT, screenshot.getScreenshotName());
        databaseLoader.doExecute(operation);

    }

    private void setFullScreenLayout() {
        // A missing image file closes the detail screen instead of showing an empty full-screen
        // view.
        if (!SDCardManager.fileExists(currentScreenshot.getImagepath())) {
            finish();

        } else {
            // Replacing the main layout detaches screenshotImage, contentTxt and
            // descriptionEdtTxt; onBackPressed finds them again after restoring the detail layout.
            Gen_SetMainLayout(R.layout.layout_fullscreen);
            Gen_HideActionbar();
            Gen_HideBottomnbar();
            Gen_HideBottombarFifthIcon();
            fullScreen = true;

            ImageView imageView = findViewById(R.id.ImgPhoto);
            Picasso.with(this)
                    .load("file://" + currentScreenshot.getImagepath())
                    .into(imageView);
        }
    }

    @Override
    public void onBackPressed() {
        if (fullScreen) {

            // Rebuilds the detail screen in the same order as onCreate, then finds the views again
            // because the layout was re-inflated; setViews rebinds the data and attaches fresh
            // listeners.
            fullScreen = false;
            Gen_SetBottombar(BOTTOMBAR_NORMAL);
            Gen_SetMainLayout(R.layout.activity_screenshot_detail);
            Gen_SetActionbarTitle(getString(R.string.snapshot_detail), null);
            Gen_SetActionbarFirstIcon();
            Gen_ShowActionbar();
            Gen_ShowBottomnbar();
            setBottombarDeleteIcon(mDeleteListener, null);
            screenshotImage = findViewById(R.id.ImgScreenshot);
            contentTxt = findViewById(R.id.txtContent);
            descriptionEdtTxt = findViewById(R.id.editDescription);
            setViews(currentScreenshot);

        } else {
            super.onBackPressed();
        }

    }

    /* === CALLBACK ============================================================================= */

    public InstanceCommunicationCallBack mCallback = new InstanceCommunicationCallBack(this) {

        @Override
        public void notificationConnectionLost(final BluetoothDevice deviceLost) throws RemoteException {
            // Posts to the UI thread so the view-changing handler runs on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    generic_connectionLost(deviceLost, true);
                }
            });
        }


        @Override
        public void notificationBluetoothTurnedOFF() throws RemoteException {
            Log.i(TAG, ">>> notificationBluetoothTurnedOFF");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Show_BluetoothTurnedOFF();
                }
            });
        }

    };

    @Override
    public InstanceCommunicationCallBack getmCallback() {
        return mCallback;
    }
}
