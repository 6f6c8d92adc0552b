/*
 * Moves the account to a new phone number in three stages. The user picks a country, which fills
 * the country code, and types a number; after a confirmation the combined number goes to the
 * server. On a reply coded 2000 an SMS with the migration text is sent to the server's SMS number.
 * Once that SMS is sent, a timed waiting dialog opens and the registration check is polled on a
 * separate spice manager. Polling ends when the server answers with a code other than 1030, which
 * stores the new number as user id and closes the screen, or when the timer ends. newNumber,
 * attempt and timeout carry this state between the callbacks.
 */
package com.callabex.world.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.callabex.world.R;
import com.callabex.world.chat.api.robospice.UserSpice;
import com.callabex.world.chat.dialogs.AppDialog;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.extendables.BaseModel;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.models.CheckRegistration;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.services.robospice.CustomSpiceManager;
import com.callabex.world.chat.services.robospice.OkHttpService;
import com.callabex.world.chat.utils.Helper;
import com.callabex.world.chat.utils.Logger;
import com.callabex.world.chat.utils.Utils;
import com.callabex.world.sms.MySMSManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ChangeMyNumberActivity extends BaseActivity {

    /**
     * Not focusable; it is filled from the country spinner, and tapping it opens the spinner.
     */
    private EditText countryCode;
    private EditText phoneNumber;
    private AppDialog waitingForRegisterDialog;
    /***
     * set when waiting for the registration has timed out
     */
    private boolean timeout = false;
    /***
     * attempt of server check if registration is completed
     */
    private int attempt = 0;
    /**
     * Number accepted by the server, reused by every registration check and stored as user id once
     * registration completes.
     */
    private String newNumber = "";

    /***
     * spice manager for registration checks
     */
    private SpiceManager spiceManagerForRegister = new CustomSpiceManager(OkHttpService.class);

    /***
     * open ChangeMyNumberActivity
     *
     * @param context context
     */
    public static void openChangeMyNumberActivity(Context context) {
        Intent intent = new Intent(context, ChangeMyNumberActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity_change_my_number);
        findViewById(R.id.goBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeMyNumberActivity.this.finish();
            }
        });
        fillWithDots();
        phoneNumber = (EditText) findViewById(R.id.enterMyNumber);
        countryCode = (EditText) findViewById(R.id.enterCountryCode);
        countryCode.setFocusable(false);
        // Spinner setup runs 400 ms after onCreate; selecting the network country there fills the
        // country code through the spinner listener.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setNumber();
            }
        },400);
        findViewById(R.id.doneChangeNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDataToServer();
            }
        });
        spiceManagerForRegister.start(this);
    }

    /***
     * call when user click on done
     */
    private void sendDataToServer() {
        checkIsPhoneNumberValid();
    }

    /**
     * check if phone number is correct
     */
    private void checkIsPhoneNumberValid() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String phone = phoneNumber.getText().toString();
        // remove first zero
        if (phone.startsWith("0")) {
            // Only one leading zero is dropped: country code 44 with 07700900123 gives
            // 447700900123.
            phone = phone.substring(1);
        }
        // This final local shadows the phoneNumber field, so inside the dialog listeners
        // phoneNumber is the combined digit string, not the EditText.
        final String phoneNumber = countryCode.getText().toString() + phone;
        // The parse result is discarded; only whether parse throws picks the branch. With a
        // leading plus and an empty region the country is read from the number itself.
        try {
            // parse to validate the number
            phoneUtil.parse("+" + phoneNumber, "");
            AppDialog dialogConfirmNumber = new AppDialog(this, false);
            // Every hyphen in the text resource is replaced by the number.
            String message = getString(R.string.is_your_mobile_number_number_correct_).replace("-", phoneNumber);
            dialogConfirmNumber.setYesNo(message,
                    getString(R.string.yes),
                    getString(R.string.no));
            dialogConfirmNumber.setOnPositiveButtonClick(new AppDialog.OnPositiveButtonClickListener() {
                @Override
                public void onPositiveButtonClick(View v, Dialog d) {
                    d.dismiss();
                    sendNewNumberToApi(phoneNumber);
                }
            });
        } catch (NumberParseException e) {
            e.printStackTrace();
            // An unparsable number can still be sent: a yes sends the same string as the confirmed
            // path does.
            AppDialog dialog = new AppDialog(this, false);
            dialog.setYesNo(getString(R.string.your_phone_number_seems_to_be_incorrect_send_message_anyway_));
            dialog.setOnPositiveButtonClick(new AppDialog.OnPositiveButtonClickListener() {
                @Override
                public void onPositiveButtonClick(View v, Dialog d) {
                    d.dismiss();
                    sendNewNumberToApi(phoneNumber);
                }
            });
        }
    }

    /**
     * send new number to api
     *
     * @param phoneNumber phone number
     */
    private void sendNewNumberToApi(final String phoneNumber) {
        handleProgress(true);
        UserSpice.ChangeNumber spice = new UserSpice.ChangeNumber(phoneNumber);
        spiceManager.execute(spice, new CustomSpiceListener<BaseModel>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                handleProgress(false);
                Utils.onFailedUniversal(null, ChangeMyNumberActivity.this, 0, false);
            }

            @Override
            public void onRequestSuccess(BaseModel result) {
                super.onRequestSuccess(result);
                handleProgress(false);
                String message = getResources().getString(R.string.e_something_went_wrong);
                // Only a non-null reply with code 2000 moves on; newNumber is set here because the
                // registration checks poll for it.
                if (result != null && result.getCode() == 2000) {
                    newNumber = phoneNumber;
                    sendSMS();
                } else {
                    if (result != null && !TextUtils.isEmpty(result.getMessage()))
                        message = result.getMessage();
                    Utils.onFailedUniversal(message, ChangeMyNumberActivity.this, result != null ? result.getCode() : 0, false);
                }
            }
        });

    }

    /***
     * send SMS to number after update in db
     */
    private void sendSMS() {
        handleProgress(true);
        MySMSManager smsManager = new MySMSManager();
        // The SMS destination and text both come from shared preferences, with <platform> in the
        // text replaced by Android.
        String phoneNumber = SpikaEnterpriseApp.getSharedPreferences().getCustomString("server_sms_number");
        String message = SpikaEnterpriseApp.getSharedPreferences().getCustomString("migration_text").replace("<platform>", "Android");
        Log.e("LOG", "phoneNumber: " + phoneNumber + ", message: " + message);
        smsManager.sendSMS(phoneNumber, message, this, new MySMSManager.SMSListener() {
            @Override
            public void onSent(boolean succcess, String message) {
                // Only a sent SMS starts the waiting dialog and the polling; a failure is shown.
                handleProgress(false);
                if (!succcess) {
                    Utils.onFailedUniversal(message, ChangeMyNumberActivity.this);
                    return;
                }
                // The waiting dialog is made non-cancelable; when its timer ends, onFinish sets
                // timeout so polling stops and replaces the dialog with the expiry notice.
                waitingForRegisterDialog = new AppDialog(ChangeMyNumberActivity.this, false);
                waitingForRegisterDialog.setCancelable(false);
                waitingForRegisterDialog.setMessageWithTimerWithoutDissmis(getString(R.string.waiting_for_confirm), new AppDialog.OnTickFinish() {
                    @Override
                    public void onFinish() {
                        timeout = true;
                        showTimeoutDialog();
                    }
                });
                // Resets the count and the time-out of an earlier try per SMS, so the logged
                // attempts start at 1 and the first poll is not taken for a time-out.
                attempt = 0;
                timeout = false;
                checkForRegistratrionApi();
            }
        });
    }
    @Override
    public void pushCall(String msg, String chatIdPush, String messageId, String pushType, String messageIds,
            String userId, String messageText, String messageType, String firstName, String chatType, String chatName,
            String sessionId, String ipAddress) {
        super.pushCall(msg, chatIdPush, messageId, pushType, messageIds, userId, messageText, messageType, firstName,
                chatType, chatName, sessionId, ipAddress);
    }

    /**
     * poll registration api until the registration is done or timed out
     */
    private void checkForRegistratrionApi() {
        // Each code 1030 reply or request failure re-issues the check immediately, with no delay.
        // After a timeout, the flag is reset and polling stops.
        if(timeout) {
            Logger.custom("d", "LOG", "TIMEOUTED");
            timeout = false;
        } else {
            attempt++;
            Logger.custom("d", "LOG", "CHECK REGISTRATION API: " + attempt);
            UserSpice.CheckRegistration spice = new UserSpice.CheckRegistration(newNumber);
            spiceManagerForRegister.execute(spice, new CustomSpiceListener<CheckRegistration>() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    super.onRequestFailure(spiceException);
                    checkForRegistratrionApi();
                }

                @Override
                public void onRequestSuccess(CheckRegistration registration) {
                    super.onRequestSuccess(registration);
                    // Code 1030 keeps polling; any other code counts as done: the waiting dialog
                    // closes, the new number becomes the user id and the screen finishes.
                    if (registration.code == 1030) {
                        checkForRegistratrionApi();
                    } else {
                        if(waitingForRegisterDialog != null)
                            waitingForRegisterDialog.dismiss();
                        Helper.setUserId(newNumber);
                        ChangeMyNumberActivity.this.finish();
                    }
                }
            });
        }
    }

    /***
     * show timeout dialog
     */
    private void showTimeoutDialog() {
        // Reached from the timer end; the waiting dialog is dismissed first so only the expiry
        // notice stays on screen.
        if(waitingForRegisterDialog != null)
            waitingForRegisterDialog.dismiss();
        AppDialog dialog = new AppDialog(this, false);
        dialog.setInfo(getString(R.string.time_for_change_number_has_expired_please_try_again_));
    }

    /***
     * set up country spinner and default country
     */
    private void setNumber() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        List<String> coutries = new ArrayList<String>();
        // Region codes are sorted, then copied to coutriesCodeNames before Other is put in front,
        // so a code's index in the copy plus one is its spinner position.
        coutries.addAll(phoneUtil.getSupportedRegions());
        Collections.sort(coutries);
        List<String> coutriesCodeNames = new ArrayList<String>();
        coutriesCodeNames.addAll(coutries);
        coutries.add(0, getString(R.string.other));
        for (int i = 0; i < coutries.size(); i++) {
            if (!coutries.get(i).equals(getString(R.string.other))) {
                Locale loc = new Locale(Locale.getDefault().getDisplayLanguage(), coutries.get(i));
                String country = loc.getDisplayCountry();
                // Each label starts with the two-letter region code followed by " - " and the
                // country's display name; onItemSelected relies on that prefix.
                coutries.set(i, coutries.get(i) + " - " + country);
            }
        }
        final Spinner spinner = (Spinner) findViewById(R.id.countrySpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, coutries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                // Position 0 is Other and leaves the country code as it is; any other row takes
                // its first two characters, e.g. DE, and looks up the calling code, 49.
                if (position != 0) {
                    String item = (String) parent.getItemAtPosition(position);
                    String code = item.substring(0, 2);
                    String countryCode = String.valueOf(phoneUtil.getCountryCodeForRegion(code));
                    ChangeMyNumberActivity.this.countryCode.setText(countryCode);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        countryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinner.performClick();
            }
        });
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String currentCountry = manager.getNetworkCountryIso();
        // The network country code is uppercased with the default locale to match the region list;
        // an empty or unknown value gives -1 and no preselection.
        int position = coutriesCodeNames.indexOf(currentCountry.toUpperCase(Locale.getDefault()));
        if (position != -1)
            spinner.setSelection(position + 1);
    }
    /**
     * fill the dots row with as many dots as the screen width leaves room for
     */
    private void fillWithDots() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int reservedWidth = Utils.getPxFromDp(240, getResources());
        int spareWidth = screenWidth - reservedWidth;
        // Each dot takes 30 px: 20 wide plus a 5 px margin on each side. If the 240 dp reserve
        // comes to 720 px on a 1080 px wide screen, the 360 spare px give 12 dots; a screen
        // narrower than the reserve gives a count of zero or less and no dots.
        int dotCount = spareWidth / 30;
        LinearLayout layoutForDots = (LinearLayout) findViewById(R.id.layoutForDots);
        for (int i = 0; i < dotCount; i++) {
            View view = new View(this);
            // The view is added before its layout params are touched because addView supplies
            // default LinearLayout params; before that getLayoutParams returns null.
            layoutForDots.addView(view);
            view.getLayoutParams().width = 20;
            view.getLayoutParams().height = 20;
            ((LinearLayout.LayoutParams) view.getLayoutParams()).leftMargin = 5;
            ((LinearLayout.LayoutParams) view.getLayoutParams()).rightMargin = 5;
            view.setBackgroundResource(R.drawable.shape_dot_select);
        }
    }

    @Override
    protected void onDestroy() {
        // The polling manager is stopped only if it was started, before the base class tears down
        // the activity.
        if(spiceManagerForRegister.isStarted())
            spiceManagerForRegister.shouldStop();
        super.onDestroy();
    }
}
