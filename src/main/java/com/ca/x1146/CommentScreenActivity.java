/*
 * Lets the user type a comment for a saved snapshot, whose file path arrives as an intent extra,
 * and store it. Saving first looks the snapshot up by path in the database and, only if that
 * lookup returns something, writes the comment and closes the screen; both steps run through
 * AbstractDatabaseLoader and answer through a ResponseReceiver. The comment field is kept current
 * by a text watcher, reread on save, and restored from the retained non-configuration object when
 * the activity is recreated. The Bluetooth callback returned by getmCallback sends connection loss
 * and Bluetooth shutdown to the UI thread.
 */
package com.ca.x1146;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.ca.x1146.communication.InstanceCommunicationCallBack;
import com.ca.x1146.database.AbstractDatabaseLoader;
import com.ca.x1146.database.DatabaseOperation;
import com.ca.x1146.database.ResponseReceiver;

import java.util.List;

public class CommentScreenActivity extends GeneralActivity {
    /**
     * Intent extra key for the snapshot path; onCreate calls getExtras() directly, so the
     * launching intent must carry extras.
     */
    public static final String SNAPSHOT_PATH = "path";
    String TAG = CommentScreenActivity.class.getSimpleName();
    EditText  editTakePicture;
    String imagePath ="";
    /**
     * Latest text of the comment box, shared by the text watcher, the save listener and the lookup
     * callback.
     */
    String comment = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gen_SetMainLayout(R.layout.activity_comment_screen);
        Gen_SetActionbarFirstIcon();
        Gen_SetActionbarTitle(getString(R.string.save_snapshot), null);
        Gen_SetBottombarFifthIcon(R.drawable.save_blanc, mSaveListener);
        imagePath = getIntent().getExtras().getString(SNAPSHOT_PATH);
        Log.e(TAG,imagePath);
        ((EditText)findViewById(R.id.editTextDialogUserInput)).addTextChangedListener(mTextWatcher);
        editTakePicture = (EditText) findViewById(R.id.editTextDialogUserInput);
        // A retained non-configuration object, if any, is taken as the earlier comment; null means
        // nothing was retained, and the box keeps its empty text.
        comment = (String)getLastCustomNonConfigurationInstance();
        if (comment != null) {
            editTakePicture.setText(comment);
            // The cursor goes to the end of the restored text so further typing appends to it.
            editTakePicture.setSelection(editTakePicture.length());
        }

    }

    TextWatcher mTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Keeps the field in step with each edit, so the value that is retained or saved
            // matches what is on screen.
            comment = ((EditText)findViewById(R.id.editTextDialogUserInput)).getText().toString();
        }
    };

    public View.OnClickListener mSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The text is read again on click, so the saved value is the current text even if no
            // change event was delivered.
            comment = ((EditText)findViewById(R.id.editTextDialogUserInput)).getText().toString();
            getScreenshotWithImagePath(CommentScreenActivity.this,imagePath);
        }
    };

    /**
     * Runs BDD_GET_SCREENSHOT_WITH_IMAGE_PATH on the path. Only a non-null, non-empty result leads
     * on to updateScreenshot. On failure it only logs, and the screen stays open.
     */
    public void getScreenshotWithImagePath(final Context context, final String imagePath)
    {
        new AbstractDatabaseLoader(context, new ResponseReceiver()
        {
            @Override
            public void onStart() {

            }

            @Override
            public void onResponseReceived(List args) {

                if (args == null || args.isEmpty()) {
                    Log.e(TAG,"failed");
                } else {
                    Log.e(TAG,"SUCCESS ");
                    // Passes the field as it stands when the lookup answers, not as it stood at
                    // the click.
                    updateScreenshot(context,comment,imagePath);
                }
            }

        }).doExecute(new DatabaseOperation(AbstractDatabaseLoader.BDD_GET_SCREENSHOT_WITH_IMAGE_PATH,imagePath));
    }

    /**
     * Runs BDD_UPDATE_SCREENSHOT_COMMENT with the comment and the path. The screen finishes only on
     * a non-empty result, so a failed update leaves the user here to retry.
     */
    public void updateScreenshot(final Context context,final String comment, final String imagePath)
    {
        new AbstractDatabaseLoader(context, new ResponseReceiver()
        {
            @Override
            public void onStart() {

            }

            @Override
            public void onResponseReceived(List args) {

                if (args == null || args.isEmpty()) {
                    Log.e(TAG,"failed updateScreenshot");
                } else {
                    Log.e(TAG,"SUCCESS ");
                    finish();
                }
            }

        }).doExecute(new DatabaseOperation(AbstractDatabaseLoader.BDD_UPDATE_SCREENSHOT_COMMENT, comment, imagePath));
    }


    @Override
    public InstanceCommunicationCallBack getmCallback() {
        return mCallback;
    }

    public InstanceCommunicationCallBack mCallback = new InstanceCommunicationCallBack(this)
    {
        @Override
        public void notificationConnectionLost(final BluetoothDevice device) throws RemoteException {
            // The UI work is posted through runOnUiThread so it runs on the main thread, whichever
            // thread delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The second argument is true here, while DeviceConfigActivity passes false.
                    generic_connectionLost(device, true);
                }
            });
        }

        @Override
        public void notificationBluetoothTurnedOFF() throws RemoteException {
            Log.i(TAG,">>> notificationBluetoothTurnedOFF");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Show_BluetoothTurnedOFF();
                }
            });
        }
    };



}
