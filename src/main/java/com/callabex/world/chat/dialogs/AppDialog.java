package com.callabex.world.chat.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callabex.world.R;
import com.callabex.world.chat.CameraOneTimeActivity;
import com.callabex.world.chat.models.greendao.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's message dialog (layout dialog_app): a message, an optional edit field or list, and a
 * positive and a negative button. Each set... method fills the dialog and shows it.
 */
public class AppDialog extends Dialog {

    /**
     * Extra of CameraOneTimeActivity: where the picture comes from (TYPE_CAMERA or TYPE_GALLERY).
     */
    public static final String EXTRA_INTENT_TYPE = "IntentType";
    public static final String TYPE_CAMERA = "Camera";
    public static final String TYPE_GALLERY = "Gallery";
    /**
     * Extra of CameraOneTimeActivity: the id of the broadcast whose picture is changed; absent when
     * the picture is the user's own.
     */
    public static final String EXTRA_BROADCAST_ID = "BroadcastId";

    /**
     * Length of the countdown of setMessageWithTimerWithoutDissmis: how long the change of number
     * waits for the SMS to reach the server.
     */
    public static final long WAITING_TIME_MILLIS = 120 * 1000L;

    public interface EditDialogListener {
        void onYes(Dialog dialog, String text);
    }

    public interface OnPositiveButtonClickListener {
        void onPositiveButtonClick(View v, Dialog d);
    }

    public interface OnTickFinish {
        void onFinish();
    }

    public interface OnContactSelected {
        void onSelected(Contact contact);
    }

    private Context context;
    /**
     * When set, the screen that opened the dialog closes with the dialog's positive button.
     */
    private boolean isFinish;
    private TextView message;
    private EditText editText;
    private ListView list;
    private Button btnYes;
    private Button btnNo;
    private OnPositiveButtonClickListener positiveListener;
    private CountDownTimer timer;

    public AppDialog(Context context, boolean isFinish) {
        super(context);
        this.context = context;
        this.isFinish = isFinish;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_app);
        message = (TextView) findViewById(R.id.dialogMessage);
        editText = (EditText) findViewById(R.id.dialogEditText);
        list = (ListView) findViewById(R.id.dialogList);
        btnYes = (Button) findViewById(R.id.dialogYes);
        btnNo = (Button) findViewById(R.id.dialogNo);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveListener != null) {
                    positiveListener.onPositiveButtonClick(v, AppDialog.this);
                } else {
                    dismiss();
                }
                if (AppDialog.this.isFinish && AppDialog.this.context instanceof Activity) {
                    ((Activity) AppDialog.this.context).finish();
                }
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // A dismissed timer dialog never reports the end of its countdown.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        });
    }

    /**
     * A title, an edit field holding text, and OK / Cancel; OK closes the dialog and hands the
     * typed text to the listener.
     */
    public void setEditDialog(String title, String text, final EditDialogListener listener) {
        message.setText(title);
        editText.setVisibility(View.VISIBLE);
        editText.setText(text);
        if (text != null) {
            editText.setSelection(text.length());
        }
        positiveListener = new OnPositiveButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v, Dialog d) {
                d.dismiss();
                if (listener != null) {
                    listener.onYes(d, editText.getText().toString());
                }
            }
        };
        showDialog();
    }

    /**
     * An error message with OK. The code is the server reply code of the error (-1 or 0 when there
     * is none); the message is shown as given.
     */
    public void setFailed(String msg, int code) {
        setInfo(msg);
    }

    /**
     * A message with OK.
     */
    public void setInfo(String msg) {
        message.setText(msg);
        btnNo.setVisibility(View.GONE);
        showDialog();
    }

    /**
     * A question with the given button texts; the negative button closes the dialog, the positive
     * one runs the listener of setOnPositiveButtonClick.
     */
    public void setYesNo(String msg, String yes, String no) {
        message.setText(msg);
        btnYes.setText(yes);
        btnNo.setText(no);
        showDialog();
    }

    /**
     * A question with Yes / No.
     */
    public void setYesNo(String msg) {
        setYesNo(msg, context.getString(R.string.yes), context.getString(R.string.no));
    }

    /**
     * What the positive button does; the listener closes the dialog itself.
     */
    public void setOnPositiveButtonClick(OnPositiveButtonClickListener listener) {
        positiveListener = listener;
    }

    /**
     * A message without buttons and a countdown of WAITING_TIME_MILLIS shown under it. At its end
     * the listener runs; the dialog stays open (the caller closes it).
     */
    public void setMessageWithTimerWithoutDissmis(final String msg, final OnTickFinish listener) {
        btnYes.setVisibility(View.GONE);
        btnNo.setVisibility(View.GONE);
        message.setText(msg + "\n" + formatTime(WAITING_TIME_MILLIS));
        timer = new CountDownTimer(WAITING_TIME_MILLIS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                message.setText(msg + "\n" + formatTime(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                timer = null;
                message.setText(msg + "\n" + formatTime(0));
                if (listener != null) {
                    listener.onFinish();
                }
            }
        };
        showDialog();
        timer.start();
    }

    /**
     * A list of the contacts (name and number); choosing one closes the dialog and hands it to the
     * listener.
     */
    public void setMoreNumberDialog(final List<Contact> contacts, final OnContactSelected listener) {
        message.setText(context.getString(R.string.choose_number_for_chat));
        btnYes.setVisibility(View.GONE);
        List<String> rows = new ArrayList<>();
        for (Contact item : contacts) {
            String name = item.getName() == null ? "" : item.getName();
            String number = item.getPhone_id() == null ? "" : item.getPhone_id();
            rows.add(TextUtils.isEmpty(name) ? number : name + " (" + number + ")");
        }
        list.setVisibility(View.VISIBLE);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (listener != null) {
                    listener.onSelected(contacts.get(position));
                }
            }
        });
        showDialog();
    }

    /**
     * Camera or gallery for a new picture of the user; CameraOneTimeActivity uploads it and stores
     * it as the user's image.
     */
    public void choseCamGalleryProfile() {
        choseCamGallery(null);
    }

    /**
     * Camera or gallery for a new picture of the broadcast; CameraOneTimeActivity uploads it and
     * updates the broadcast.
     */
    public void choseCamGalleryBroadcastUpdate(String broadcastId) {
        choseCamGallery(broadcastId);
    }

    private void choseCamGallery(final String broadcastId) {
        message.setText(context.getString(R.string.choose_picture_source));
        btnYes.setText(context.getString(R.string.picture_from_camera));
        btnNo.setText(context.getString(R.string.picture_from_gallery));
        positiveListener = new OnPositiveButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v, Dialog d) {
                d.dismiss();
                startCameraOneTime(TYPE_CAMERA, broadcastId);
            }
        };
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                startCameraOneTime(TYPE_GALLERY, broadcastId);
            }
        });
        showDialog();
    }

    private void startCameraOneTime(String type, String broadcastId) {
        Intent intent = new Intent(context, CameraOneTimeActivity.class);
        intent.putExtra(EXTRA_INTENT_TYPE, type);
        if (broadcastId != null) {
            intent.putExtra(EXTRA_BROADCAST_ID, broadcastId);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void showDialog() {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        show();
    }

    private static String formatTime(long millis) {
        long seconds = (millis + 999) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
