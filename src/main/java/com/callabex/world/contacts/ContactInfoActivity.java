/*
 * Shows one person's profile screen, filled from one of three sources: an address-book contact, an
 * app user, or raw vCard text. Intent extras pick the path in getIntentData, and each path fills
 * the same header, number, email and status rows and shows or hides the action buttons. For a
 * favorite contact a profile request refreshes the status and last-online rows. Block and unblock
 * requests go to the server first, then to the local cache, then update the button label and send
 * local broadcasts. The fields contact, user and contactsWithSameContactId are read by every
 * handler, and onNewIntent clears user and the row list before the screen reloads.
 */
package com.callabex.world.contacts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.callabex.world.R;
import com.callabex.world.chat.ChatActivity;
import com.callabex.world.chat.api.robospice.UserSpice;
import com.callabex.world.chat.caching.robospice.ContactCacheSpice;
import com.callabex.world.chat.caching.robospice.UserCacheSpice;
import com.callabex.world.chat.caching.utils.DaoUtils;
import com.callabex.world.chat.dialogs.AppDialog;
import com.callabex.world.chat.dialogs.DialogTellAFriend;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.extendables.BaseModel;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.lazy.ImageLoaderSpice;
import com.callabex.world.chat.listeners.OnImageDisplayFinishListener;
import com.callabex.world.chat.models.User;
import com.callabex.world.chat.models.UserWrapper;
import com.callabex.world.chat.models.greendao.Contact;
import com.callabex.world.chat.models.greendao.ContactDao;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.utils.Helper;
import com.callabex.world.chat.utils.Logger;
import com.callabex.world.chat.utils.Utils;
import com.callabex.world.settings.TwitterManage;
import com.callabex.world.sms.MySMSManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implements the click handler for the send, block and invite buttons and receives the invite
 * dialog's SMS, email and Twitter choices.
 */
public class ContactInfoActivity extends BaseActivity implements View.OnClickListener, DialogTellAFriend.OnSelect {
	/**
	 * Contact being shown; null on the user path. Its phones, emails and flags feed every row and
	 * the block actions.
	 */
	private ContactFromAddressBook	contact				= null;
	/**
	 * Favorite cache rows sharing this contact's address-book id; filled only when FROM_CONTACT is
	 * true. More than one row switches requests to comma-joined ids and makes sendMessage open a
	 * picker dialog.
	 */
	private List<Contact>			contactsWithSameContactId = new ArrayList<Contact>();
	/**
	 * Set only when the contact extra is null and a user extra exists.
	 */
	private User					user				= null;
	private ImageView				profileImage;
	private TextView				profileName;
	/**
	 * Last vCard written for the add-to-contacts viewer, deleted in onDestroy. Each click replaces
	 * the reference, so only the newest file is tracked.
	 */
	private File					vCardTempFile;
	/**
	 * Guards the add-to-contacts handlers; it is set and cleared within one click, because
	 * startActivity returns at once.
	 */
	private boolean					clicked				= false;
	/**
	 * Index of the next number for the recursive SMS sender; it is reset to 0 only after a failed
	 * send, not after a full run.
	 */
	private int						numberCounter		= 0;

	/**
	 * Passing a null contact still stores the "contact" key, so getIntentData takes the contact
	 * path and setDataWithContact falls back to the user extra. FROM_CONTACT decides whether
	 * favorite rows with the same contact id are loaded.
	 */
	public static void openProfileInfo(Context context, ContactFromAddressBook contact, User user, boolean isFromContact) {
		Intent intent = new Intent(context, ContactInfoActivity.class);
		intent.putExtra("contact", contact);
		intent.putExtra("user", user);
		intent.putExtra("FROM_CONTACT", isFromContact);
		context.startActivity(intent);
	}

	/**
	 * Opens the read-only vCard view; the text is parsed on arrival and written to disk only when
	 * the user taps add to contacts.
	 */
	public static void openProfileInfoWithVCard(Context context, String vCard) {
		Intent intent = new Intent(context, ContactInfoActivity.class);
		intent.putExtra("virtualCard", vCard);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_info);
		findViewById(R.id.goBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		profileImage = (ImageView) findViewById(R.id.profileImage);
		profileName = (TextView) findViewById(R.id.profileName);
		// Views are looked up before getIntentData, because every fill path writes to profileImage
		// and profileName.
		getIntentData(getIntent());
		findViewById(R.id.sendMessage).setOnClickListener(this);
		findViewById(R.id.blockContact).setOnClickListener(this);
		findViewById(R.id.inviteContact).setOnClickListener(this);
		setActiveClass(ContactInfoActivity.class.getName());
	}

	private void getIntentData(Intent intent) {
		// With no extras the layout stays as inflated. "contact" wins over "virtualCard" when both
		// are present.
		if (intent != null && intent.getExtras() != null) {
			if (intent.hasExtra("contact")) {
				contact = intent.getExtras().getParcelable("contact");
				setDataWithContact();
			} else if (intent.hasExtra("virtualCard")) {
				setDataWithVcard(intent.getStringExtra("virtualCard"));
			}
		}
	}

	private void setDataWithVcard(final String vCard) {

		// Creates the vcard folder under the app root that the add-to-contacts handler writes its
		// temp file into.
		File f1 = new File(Utils.getRootFolder(this), "vcard");
		if (!f1.exists())
			f1.mkdirs();
		// The parsed vCard becomes the shown contact, so setNumbersAndName and setEmails read it
		// like an address-book entry.
		contact = VCardParser.parseVCard(vCard);
		setNumbersAndName();
		setEmails();
		// A vCard carries no status, chat partner or block state here, so those rows and buttons
		// are hidden.
		findViewById(R.id.statusDetails).setVisibility(View.GONE);
		findViewById(R.id.sendMessage).setVisibility(View.GONE);
		findViewById(R.id.blockContact).setVisibility(View.GONE);
		findViewById(R.id.inviteContact).setVisibility(View.GONE);
		findViewById(R.id.loadingLayout).setVisibility(View.GONE);
		// Embedded photo bytes are decoded directly; without them the default image is shown.
		if (contact.imageInByteFromVCard != null) {
			profileImage.setImageBitmap(BitmapFactory.decodeByteArray(contact.imageInByteFromVCard, 0,
					contact.imageInByteFromVCard.length));
		} else {
			profileImage.setImageResource(R.drawable.default_user_image);
		}
		Button addToContact = (Button) findViewById(R.id.addToContact);
		addToContact.setVisibility(View.VISIBLE);
		addToContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!clicked) {
					clicked = true;
					// The millisecond timestamp keeps file names distinct across clicks.
					String path = Utils.getRootFolder(ContactInfoActivity.this) + "vcard/temp"
							+ System.currentTimeMillis() + ".vcf";
					vCardTempFile = new File(path);
					Utils.saveTxtToFileWithEncrypt(vCard, path, false);
					Uri uriToVcard = Uri.fromFile(vCardTempFile);
					Intent intentVcard = new Intent(Intent.ACTION_VIEW);
					intentVcard.setDataAndType(uriToVcard, "text/x-vcard");
					// Marks contacts for refresh before the system viewer opens the file with the
					// vCard MIME type.
					SpikaEnterpriseApp.getSharedPreferences().setToRefreshContacts(true);
					ContactInfoActivity.this.startActivity(intentVcard);
					clicked = false;
				}
			}
		});
	}

	private void setDataWithContact() {
		// A null contact means only a user was passed; with no user either, the screen closes.
		if (contact == null) {
			user = getIntent().getParcelableExtra("user");
			if (user == null) {
				finish();
			} else {
				setDataWithUser();
			}
		} else {
			// Loads favorite rows with this contact id only when opened from the contact list;
			// otherwise the list stays empty.
			if (contact != null && getIntent().getBooleanExtra("FROM_CONTACT", false)) {
				contactsWithSameContactId = getDaoSession().getContactDao().queryBuilder()
						.where(ContactDao.Properties.Contact_id.eq(contact.contactId), ContactDao.Properties.Is_favorite.eq(true))
						.build().list();
			}
			// && binds tighter than ||, so this reads (favorite contact) or (user set). On this
			// branch user is still null, so only favorites fetch a profile.
			if (contact != null && contact.isFavorite || user != null) {
				String userId;
				// Several rows with one contact id are requested as one comma-joined id list;
				// otherwise the single phoneId is used.
				if (contactsWithSameContactId.size() > 1) {
					userId = getIdsLikeStringFromContacts(contactsWithSameContactId);
				} else {
					userId = contact != null ? contact.phoneId : String.valueOf(user.getId());
				}
				UserSpice.GetProfile spice = new UserSpice.GetProfile(userId, false);
				spiceManager.execute(spice, new CustomSpiceListener<UserWrapper>() {
					@Override
					public void onRequestSuccess(final UserWrapper arg0) {
						Log.d("LOG", arg0.toString());
						// 2000 is the success code every server reply in this class is checked
						// against; a zero id is treated as no user.
						if (arg0.getCode() == 2000 && arg0.user != null && arg0.user.getId() != 0) {
							UserCacheSpice.UpdateUser spice = new UserCacheSpice.UpdateUser(ContactInfoActivity.this, arg0.user);
							offlineSpiceManager.execute(spice, new CustomSpiceListener<Integer>());
							// modified is later read by formatTime as epoch seconds; is_active 1
							// replaces it with 1, the marker setLastOnline shows as online.
							long lastOnline = arg0.user.modified;
							if (arg0.user.is_active == 1) {
								lastOnline = 1;
							}
							// The cache update runs separately and the status rows are rebuilt
							// without waiting for it.
							setLastOnline(arg0.user.status, lastOnline);
						}
					}
				});
			}
			// Non-favorites are plain address-book entries: local photo URIs, no chat or block
			// buttons, and the invite button stays.
			if (!contact.isFavorite) {
				findViewById(R.id.loadingLayout).setVisibility(View.GONE);
				if (!TextUtils.isEmpty(contact.imageStringUri)) {
					profileImage.setImageURI(Uri.parse(contact.imageStringUri));
				} else if (!TextUtils.isEmpty(contact.imageThumbStringUri)) {
					profileImage.setImageURI(Uri.parse(contact.imageThumbStringUri));
				} else {
					profileImage.setImageResource(R.drawable.default_user_image);
				}
				findViewById(R.id.sendMessage).setVisibility(View.GONE);
				findViewById(R.id.blockContact).setVisibility(View.GONE);
			} else {
				findViewById(R.id.loadingLayout).setVisibility(View.GONE);
				// A server image other than the "default_user_image" marker loads the thumbnail,
				// with the spinner shown until the loader reports, whether or not it succeeded.
				if (!TextUtils.isEmpty(contact.image) && !contact.image.equals("default_user_image")) {
					findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
					getImageLoader().displayImage(profileImage, contact.imageThumb, ImageLoaderSpice.DEFAULT_USER_IMAGE,
							new OnImageDisplayFinishListener() {

								@Override
								public void onFinish(boolean isSuccess) {
									findViewById(R.id.loadingLayout).setVisibility(View.GONE);
								}
							});
				} else if (!TextUtils.isEmpty(contact.imageStringUri)) {
					profileImage.setImageURI(Uri.parse(contact.imageStringUri));
				} else if (!TextUtils.isEmpty(contact.imageThumbStringUri)) {
					profileImage.setImageURI(Uri.parse(contact.imageThumbStringUri));
				} else {
					profileImage.setImageResource(R.drawable.default_user_image);
				}
				findViewById(R.id.inviteContact).setVisibility(View.GONE);
				// Only the label changes; the click handler reads contact.isBlocked itself.
				if (contact.isBlocked) {
					((Button) findViewById(R.id.blockContact)).setText(getString(R.string.unblock_contact));
				}
			}

			// Order matters: setStatus adds the rows that setLastOnline later removes and
			// replaces.
			setNumbersAndName();
			setEmails();
			setStatus();

		}
	}

	/**
	 * The status section keeps its first child as a header. Rows from setStatus are dropped first:
	 * header, status and placeholder (3 children) removes index 1 twice; header and placeholder (2
	 * children) removes it once.
	 */
	private void setLastOnline(String status, long lastOnline) {
		LinearLayout statusLayout = (LinearLayout) findViewById(R.id.statusDetails);
		if (statusLayout.getChildCount() > 2) {
			statusLayout.removeViewAt(1);
			statusLayout.removeViewAt(1);
		} else if (statusLayout.getChildCount() > 1) {
			statusLayout.removeViewAt(1);
		}
		// Status text priority is the server value, then the user's, then the contact's; if all
		// are empty no status row is added.
		if (!TextUtils.isEmpty(status)) {
			statusLayout.addView(createTextView(status));
		} else if (user != null && !TextUtils.isEmpty(user.status)) {
			statusLayout.addView(createTextView(user.status));
		} else if (contact != null && !TextUtils.isEmpty(contact.status)) {
			statusLayout.addView(createTextView(contact.status));
		}
		String toShow = "";
		// a value of 1 marks the user as currently online
		if (lastOnline == 1) {
			toShow = getString(R.string.online);
		} else {
			// Any other value goes through formatTime as epoch seconds, e.g. 300 seconds ago gives
			// 5 followed by the minutes-ago string.
			toShow = getString(R.string.last_online_) + formatTime(lastOnline);
		}
		statusLayout.addView(createTextView(toShow));
	}

	/**
	 * User path: the user id doubles as the phone number, shown and saved with a leading "+".
	 */
	private void setDataWithUser() {
		// The spinner hides when the loader finishes; with no image it hides at once.
		if (!TextUtils.isEmpty(user.image)) {
			getImageLoader().displayImage(profileImage, user.image_thumb, ImageLoaderSpice.DEFAULT_USER_IMAGE,
					new OnImageDisplayFinishListener() {

						@Override
						public void onFinish(boolean isSuccess) {
							findViewById(R.id.loadingLayout).setVisibility(View.GONE);
						}
					});
		} else {
			findViewById(R.id.loadingLayout).setVisibility(View.GONE);
			profileImage.setImageResource(R.drawable.default_user_image);
		}
		profileName.setText(user.firstname);
		setNumberWithUser();
		// Users carry no emails on this screen, so the email section is hidden.
		findViewById(R.id.emailDetails).setVisibility(View.GONE);
		setStatusWithUser();
		findViewById(R.id.blockContact).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.blockContact)).setText(getString(R.string.block_user));
		findViewById(R.id.inviteContact).setVisibility(View.GONE);
		Button addToContact = (Button) findViewById(R.id.addToContact);
		addToContact.setVisibility(View.VISIBLE);
		addToContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!clicked) {
					clicked = true;
					// Opens the system insert-contact screen prefilled with the first name and "+"
					// followed by the user id.
					Intent intent = new Intent(Intent.ACTION_INSERT);
					intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
					intent.putExtra(ContactsContract.Intents.Insert.NAME, user.firstname);
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, "+" + user.getId());
					ContactInfoActivity.this.startActivity(intent);
					clicked = false;
				}
			}
		});
		if (user.isBlocked) {
			((Button) findViewById(R.id.blockContact)).setText(getString(R.string.unblock_contact));
		}
	}

	/**
	 * Adds the bare last-online label with no time; this path makes no profile request, so nothing
	 * here fills a time in.
	 */
	private void setStatusWithUser() {
		LinearLayout statusLayout = (LinearLayout) findViewById(R.id.statusDetails);
		if (!TextUtils.isEmpty(user.status)) {
			statusLayout.addView(createTextView(user.status));
		}
		statusLayout.addView(createTextView(getString(R.string.last_online_)));

	}

	/**
	 * Shows the id under the landline section and hides the mobile section.
	 */
	private void setNumberWithUser() {
		findViewById(R.id.mobileDetails).setVisibility(View.GONE);
		LinearLayout phonesLayout = (LinearLayout) findViewById(R.id.phoneDetails);
		phonesLayout.setVisibility(View.VISIBLE);
		phonesLayout.addView(createTextView("+" + user.getId()));
	}

	/**
	 * Sorts every phone into mobile, landline or other sections after normalising it with
	 * libphonenumber.
	 */
	private void setNumbersAndName() {
		profileName.setText(contact.name);
		List<String> mobileNumbers = new ArrayList<String>();
		List<String> phoneNumbers = new ArrayList<String>();
		List<String> otherNumbers = new ArrayList<String>();
		Phonenumber.PhoneNumber numberProto;
		for (String item : contact.phones) {
			String currentNumber = item;
			// The "00" international prefix becomes "+" so the region-free parse can succeed, e.g.
			// "0012125550100" becomes "+12125550100".
			if (currentNumber.startsWith("00")) {
				currentNumber = currentNumber.replaceFirst("00", "+");
			}
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			PhoneNumberUtil.PhoneNumberType numberType = PhoneNumberUtil.PhoneNumberType.UNKNOWN;
			try {
				// An empty region only parses numbers in "+" form; others throw and fall back to
				// the SIM, network and locale regions in turn.
				numberProto = phoneUtil.parse(currentNumber, "");
				// Normalised form is country code then national number with no "+", e.g. "+1 212
				// 555 0100" gives "12125550100".
				currentNumber = "" + numberProto.getCountryCode() + numberProto.getNationalNumber() + "";
				numberType = phoneUtil.getNumberType(numberProto);
			} catch (NumberParseException e) {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String countryCodeSim = tm.getSimCountryIso();
				try {
					// A null SIM ISO makes toUpperCase throw, which this catch-all also catches,
					// moving on to the network ISO.
					numberProto = phoneUtil.parse(item, countryCodeSim.toUpperCase(Locale.getDefault()));
					currentNumber = "" + numberProto.getCountryCode() + numberProto.getNationalNumber() + "";
					numberType = phoneUtil.getNumberType(numberProto);
				} catch (Exception ex) {
					String countryCodeNetwork = tm.getNetworkCountryIso();
					try {
						numberProto = phoneUtil.parse(item, countryCodeNetwork.toUpperCase(Locale.getDefault()));
						currentNumber = "" + numberProto.getCountryCode() + numberProto.getNationalNumber() + "";
						numberType = phoneUtil.getNumberType(numberProto);
					} catch (NumberParseException e1) {
						try {
							// Uses the first two characters of the locale string, e.g. "en_US"
							// gives "EN".
							String locale = getResources().getConfiguration().locale.toString().substring(0, 2);
							numberProto = phoneUtil.parse(item, locale.toUpperCase(Locale.getDefault()));
							currentNumber = "" + numberProto.getCountryCode() + numberProto.getNationalNumber() + "";
							numberType = phoneUtil.getNumberType(numberProto);
						} catch (Exception ex2) {
							// If every parse fails, currentNumber keeps its unparsed text and the
							// type stays UNKNOWN, so it lands in the other section.
							Logger.custom("e", "LOG", "cannot parse number");
						}
					}
				}
			}
			Log.d("LOG", "NUMBER TYPE: " + numberType);
			// FIXED_LINE_OR_MOBILE counts as mobile. Mobile and landline numbers get a "+"; other
			// numbers are shown without it.
			if (numberType == PhoneNumberUtil.PhoneNumberType.MOBILE
					|| numberType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
				mobileNumbers.add("+" + currentNumber);
			} else if (numberType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE) {
				phoneNumbers.add("+" + currentNumber);
			} else {
				otherNumbers.add(currentNumber);
			}
		}
		LinearLayout mobileLayout = (LinearLayout) findViewById(R.id.mobileDetails);
		// Empty groups hide their section. Mobile is not set visible here while landline and other
		// are, matching the states onNewIntent restores.
		if (mobileNumbers.size() < 1) {
			mobileLayout.setVisibility(View.GONE);
		} else {
			for (String item : mobileNumbers) {
				mobileLayout.addView(createTextView(item));
			}
		}
		LinearLayout phonesLayout = (LinearLayout) findViewById(R.id.phoneDetails);
		if (phoneNumbers.size() < 1) {
			phonesLayout.setVisibility(View.GONE);
		} else {
			phonesLayout.setVisibility(View.VISIBLE);
			for (String item : phoneNumbers) {
				phonesLayout.addView(createTextView(item));
			}
		}
		LinearLayout otherLayout = (LinearLayout) findViewById(R.id.otherNumberDetails);
		if (otherNumbers.size() < 1) {
			otherLayout.setVisibility(View.GONE);
		} else {
			otherLayout.setVisibility(View.VISIBLE);
			for (String item : otherNumbers) {
				otherLayout.addView(createTextView(item));
			}
		}
	}

	/**
	 * Mutates contact.emails: only a blank first entry is removed, so later blank entries still
	 * show as empty rows.
	 */
	private void setEmails() {
		LinearLayout emailsLayout = (LinearLayout) findViewById(R.id.emailDetails);
		if (contact.emails.size() > 0 && TextUtils.isEmpty(contact.emails.get(0))) {
			contact.emails.remove(0);
		}
		if (contact.emails.size() > 0) {
			for (String item : contact.emails) {
				emailsLayout.addView(createTextView(item));
			}
		} else {
			emailsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * For favorites adds the status if present plus an empty placeholder that setLastOnline swaps
	 * for the online text; non-favorites hide the section.
	 */
	private void setStatus() {
		LinearLayout statusLayout = (LinearLayout) findViewById(R.id.statusDetails);
		if (contact.isFavorite) {
			if (!TextUtils.isEmpty(contact.status)) {
				statusLayout.addView(createTextView(contact.status));
			}
			statusLayout.addView(createTextView(""));
		} else {
			statusLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Rows are white, selectable and 17sp times the stored font scale; a scale of 0 means unset
	 * and keeps 17sp, e.g. 1.2 gives 20.4sp.
	 */
	private TextView createTextView(String text) {
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setTextColor(Color.WHITE);
		tv.setPadding(Utils.getPxFromDp(5, getResources()), Utils.getPxFromDp(0, getResources()), 0, 0);
		float sharedPrefFontSize = (float) SpikaEnterpriseApp.getSharedPreferences().getFontSizeInDouble();
		if (sharedPrefFontSize != 0) {
			float fontSize = 17;
			fontSize = fontSize * sharedPrefFontSize;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		} else {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		}
		tv.setTextIsSelectable(true);
		return tv;
	}

	@Override
	public void onClick(View v) {
		// Send, block and invite share this handler; the back button has its own listener.
		switch (v.getId()) {
		case R.id.sendMessage:
			sendMessage();
			break;
		case R.id.blockContact:
			// A contact takes precedence over a user, and with neither the click does nothing.
			// isBlocked picks block or unblock.
			if (contact != null) {
				if (contact.isBlocked) {
					unBlockContact();
				} else {
					blockContact();
				}
			} else if (user != null) {
				if (user.isBlocked) {
					unBlockUser();
				} else {
					blockUser();
				}
			}
			break;
		case R.id.inviteContact:
			inviteContact();
			break;
		default:
			break;
		}

	}

	/**
	 * The dialog reports the choice through onSmsSelect, onEmailSelect or onTwitterSelect.
	 */
	private void inviteContact() {
		DialogTellAFriend mDialogTellAFriend = new DialogTellAFriend(this, true);
		mDialogTellAFriend.setListener(this);
		mDialogTellAFriend.show();
	}

	@Override
	public void onSmsSelect(DialogTellAFriend dialogMain) {
		// TreeSet removes duplicate numbers and sorts them, e.g. "555", "111", "555" joins to
		// "111;555".
		Set<String> phonesUnique = new TreeSet<String>();
		for (String item : contact.phones) {
			phonesUnique.add(item);
		}
		StringBuilder strBuilder = new StringBuilder();
		for (String item : phonesUnique) {
			strBuilder.append(item);
			strBuilder.append(";");
		}
		// Drops the trailing ";". With no numbers the address stays empty.
		final String phones = strBuilder.length() > 0 ? strBuilder.substring(0, strBuilder.length() - 1) : "";
		// Both placeholders in the stored invitation text are replaced before sending; <user_code>
		// becomes this user's id.
		final String messageToSend = SpikaEnterpriseApp.getSharedPreferences().getCustomString("invitation_text")
				.replace("<user_code>", Helper.getMyId()).replace("<link>", "TODO SET REAL LINK");
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		// The SMS app receives the joined numbers as "address" and the text as "sms_body".
		smsIntent.setType("vnd.android-dir/mms-sms");
		smsIntent.putExtra("address", phones);
		smsIntent.putExtra("sms_body", messageToSend);
		startActivity(smsIntent);
	}

	/**
	 * Sends to one number at a time from numberCounter, moving on from onSent only after a
	 * success. A failure hides progress, shows the message and resets the index to 0. After the
	 * last number the index stays at numbers.size(), so a new run needs it set to 0 first.
	 */
	private void sendMessage(final MySMSManager sms, final String messageToSend, final List<String> numbers) {
		if (numberCounter >= numbers.size()) {
			handleProgress(false);
			return;
		} else {
			Log.w("LOG", "SENDING MESSAGE TO " + numbers.get(numberCounter));
			sms.sendSMS(numbers.get(numberCounter), messageToSend, ContactInfoActivity.this, new MySMSManager.SMSListener() {

				@Override
				public void onSent(boolean isSuccess, String message) {
					if (numberCounter >= numbers.size()) {
						handleProgress(false);
						return;
					} else {
						if (isSuccess) {
							Log.e("LOG", "MESSAGE SENT TO " + numbers.get(numberCounter));
							numberCounter++;
							sendMessage(sms, messageToSend, numbers);
						} else {
							handleProgress(false);
							AppDialog appDialog = new AppDialog(ContactInfoActivity.this, false);
							appDialog.setInfo(message);
							numberCounter = 0;
						}
					}
				}
			});
		}
	}

	@Override
	public void onEmailSelect(DialogTellAFriend dialogMain) {
		// Duplicate addresses are removed and sorted; with none, an info dialog replaces the
		// chooser.
		Set<String> emailsUnique = new TreeSet<String>();
		for (String item : contact.emails) {
			emailsUnique.add(item);
		}
		if (emailsUnique.size() == 0) {
			AppDialog appDialog = new AppDialog(this, false);
			appDialog.setInfo(getString(R.string.user_doesn_t_have_email_));
		} else {
			String[] arraysOfMails = new String[emailsUnique.size()];
			int j = 0;
			for (String item : emailsUnique) {
				arraysOfMails[j] = item;
				j++;
			}
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(Intent.EXTRA_EMAIL, arraysOfMails);
			i.putExtra(Intent.EXTRA_SUBJECT, "OneTime");
			String messageToSend = SpikaEnterpriseApp.getSharedPreferences().getCustomString("invitation_text");
			messageToSend = messageToSend.replace("<user_code>", Helper.getMyId()).replace("<link>", "TODO SET REAL LINK");
			i.putExtra(Intent.EXTRA_TEXT, messageToSend);
			try {
				// A missing mail handler surfaces as ActivityNotFoundException and is reported
				// with a toast.
				startActivity(Intent.createChooser(i, getString(R.string.send_mail_)));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, getString(R.string.there_are_no_email_clients_installed_), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * More than one favorite row with this contact id opens a picker and the screen stays open;
	 * otherwise chat opens for the contact, or else the user, and the screen closes.
	 */
	private void sendMessage() {
		if (contactsWithSameContactId.size() > 1) {
			AppDialog appDialog = new AppDialog(this, false);
			appDialog.setMoreNumberDialog(contactsWithSameContactId, new AppDialog.OnContactSelected() {

				@Override
				public void onSelected(Contact contact) {
					// The chosen cache row is converted to the address-book contact type that
					// ChatActivity takes.
					ChatActivity.startWithContactData(ContactInfoActivity.this, DaoUtils.convertDaoContactToContact(contact));
				}
			});
		} else {
			if (contact != null) {
				ChatActivity.startWithContactData(this, contact);
			} else if (user != null) {
				ChatActivity.startWithUserId(this, String.valueOf(user.getId()), false, user.firstname, user.lastname, user);
			}
			// finish runs even when neither contact nor user is set.
			finish();
		}
	}

	/**
	 * Server block first; only a 2000 reply writes the block to the local cache. Any other reply
	 * shows its own message or a generic one, passing code 0 when the reply is null.
	 */
	private void blockUser() {
		handleProgress(true);
		UserSpice.BlockContact spice = new UserSpice.BlockContact(String.valueOf(user.getId()));
		spiceManager.execute(spice, new CustomSpiceListener<BaseModel>() {
			@Override
			public void onRequestSuccess(final BaseModel result) {
				super.onRequestSuccess(result);
				handleProgress(false);
				String errorMessage = getResources().getString(R.string.e_something_went_wrong);
				if (result != null && result.getCode() == 2000) {
					saveToBlockToDatabaseUser();
				} else {
					if (result != null && !TextUtils.isEmpty(result.getMessage())) {
						errorMessage = result.getMessage();
					}
					Utils.onFailedUniversal(errorMessage, ContactInfoActivity.this, result != null ? result.getCode() : 0, false);
				}
			}

			@Override
			public void onRequestFailure(final SpiceException arg0) {
				super.onRequestFailure(arg0);
				handleProgress(false);
				Utils.onFailedUniversal(null, ContactInfoActivity.this, 0, false);
			}
		});
	}

	/**
	 * Same flow as blockUser, calling the unblock request and the unblock cache write.
	 */
	private void unBlockUser() {
		handleProgress(true);
		UserSpice.UnBlockContact spice = new UserSpice.UnBlockContact(String.valueOf(user.getId()));
		spiceManager.execute(spice, new CustomSpiceListener<BaseModel>() {
			@Override
			public void onRequestSuccess(final BaseModel result) {
				super.onRequestSuccess(result);
				handleProgress(false);
				String errorMessage = getResources().getString(R.string.e_something_went_wrong);
				if (result != null && result.getCode() == 2000) {
					saveToUnBlockToDatabaseUser();
				} else {
					if (result != null && !TextUtils.isEmpty(result.getMessage())) {
						errorMessage = result.getMessage();
					}
					Utils.onFailedUniversal(errorMessage, ContactInfoActivity.this, result != null ? result.getCode() : 0, false);
				}
			}

			@Override
			public void onRequestFailure(final SpiceException arg0) {
				super.onRequestFailure(arg0);
				handleProgress(false);
				Utils.onFailedUniversal(null, ContactInfoActivity.this, 0, false);
			}
		});
	}

	/**
	 * With one or more favorite rows the server gets their comma-joined phone ids, else the
	 * contact's phoneId.
	 */
	private void blockContact() {
		handleProgress(true);
		String userIds;
		if (contactsWithSameContactId.size() > 0) {
			userIds = getIdsLikeStringFromContacts(contactsWithSameContactId);
		} else {
			userIds = contact.phoneId;

		}
		UserSpice.BlockContact spice = new UserSpice.BlockContact(userIds);
		spiceManager.execute(spice, new CustomSpiceListener<BaseModel>() {
			@Override
			public void onRequestSuccess(final BaseModel result) {
				super.onRequestSuccess(result);
				handleProgress(false);
				String errorMessage = getResources().getString(R.string.e_something_went_wrong);
				if (result != null && result.getCode() == 2000) {
					saveToBlockToDatabase();
				} else {
					if (result != null && !TextUtils.isEmpty(result.getMessage())) {
						errorMessage = result.getMessage();
					}
					Utils.onFailedUniversal(errorMessage, ContactInfoActivity.this, result != null ? result.getCode() : 0, false);
				}
			}

			@Override
			public void onRequestFailure(final SpiceException arg0) {
				super.onRequestFailure(arg0);
				handleProgress(false);
				Utils.onFailedUniversal(null, ContactInfoActivity.this, 0, false);
			}
		});
	}

	/**
	 * Same id choice and reply handling as blockContact, for unblocking.
	 */
	private void unBlockContact() {
		handleProgress(true);
		String userIds;
		if (contactsWithSameContactId.size() > 0) {
			userIds = getIdsLikeStringFromContacts(contactsWithSameContactId);
		} else {
			userIds = contact.phoneId;

		}
		UserSpice.UnBlockContact spice = new UserSpice.UnBlockContact(userIds);
		spiceManager.execute(spice, new CustomSpiceListener<BaseModel>() {
			@Override
			public void onRequestSuccess(final BaseModel result) {
				super.onRequestSuccess(result);
				handleProgress(false);
				String errorMessage = getResources().getString(R.string.e_something_went_wrong);
				if (result != null && result.getCode() == 2000) {
					saveToUnBlockToDatabase();
				} else {
					if (result != null && !TextUtils.isEmpty(result.getMessage())) {
						errorMessage = result.getMessage();
					}
					Utils.onFailedUniversal(errorMessage, ContactInfoActivity.this, result != null ? result.getCode() : 0, false);
				}
			}

			@Override
			public void onRequestFailure(final SpiceException arg0) {
				super.onRequestFailure(arg0);
				handleProgress(false);
				Utils.onFailedUniversal(null, ContactInfoActivity.this, 0, false);
			}
		});
	}

	/**
	 * More than one row blocks them all in the cache by joined ids; otherwise one record by
	 * phoneId, which must be numeric text because Long.valueOf throws NumberFormatException
	 * otherwise.
	 */
	private void saveToBlockToDatabase() {
		if (contactsWithSameContactId.size() > 1) {
			String contactsId = getIdsLikeStringFromContacts(contactsWithSameContactId);
			ContactCacheSpice.BlockMoreContact spice = new ContactCacheSpice.BlockMoreContact(this, contactsId);
			offlineSpiceManager.execute(spice, new CustomSpiceListener<Integer>() {
				@Override
				public void onRequestSuccess(final Integer arg0) {
					super.onRequestSuccess(arg0);
					// After the cache write: flag, button label, then a blocked-contact broadcast
					// carrying phoneId and a general refresh broadcast.
					contact.isBlocked = true;
					((Button) findViewById(R.id.blockContact)).setText(getString(R.string.unblock_contact));
					Intent intent = new Intent("ACTION_MANAGED_BLOCKED_CONTACT");
					intent.putExtra("user_id", contact.phoneId);
					LocalBroadcastManager.getInstance(ContactInfoActivity.this).sendBroadcast(intent);
					LocalBroadcastManager.getInstance(ContactInfoActivity.this).sendBroadcast(new Intent("actionRefreshUsers"));
				}
			});
		} else {
			ContactCacheSpice.BlockContact spice = new ContactCacheSpice.BlockContact(this, Long.valueOf(contact.phoneId));
			offlineSpiceManager.execute(spice, new CustomSpiceListener<Integer>() {
				@Override
				public void onRequestSuccess(final Integer arg0) {
					super.onRequestSuccess(arg0);
					contact.isBlocked = true;
					((Button) findViewById(R.id.blockContact)).setText(getString(R.string.unblock_contact));
					Intent intent = new Intent("ACTION_MANAGED_BLOCKED_CONTACT");
					intent.putExtra("user_id", contact.phoneId);
					LocalBroadcastManager.getInstance(ContactInfoActivity.this).sendBroadcast(intent);
					LocalBroadcastManager.getInstance(ContactInfoActivity.this).sendBroadcast(new Intent("actionRefreshUsers"));
				}
			});
		}
	}

	/**
	 * Caches the user's block, then updates the flag and label and broadcasts the user id as text.
	 */
	private void saveToBlockToDatabaseUser() {
		UserCacheSpice.BlockUser spice = new UserCacheSpice.BlockUser(this, user.getId());
		offlineSpiceManager.execute(spice, new CustomSpiceListener<Integer>() {
			@Override
			public void onRequestSuccess(final Integer arg0) {
				super.onRequestSuccess(arg0);
				user.isBlocked = true;
				((Button) findViewById(R.id.blockContact)).setText(getString(R.string.unblock_contact));
				Intent intent = new Intent("ACTION_MANAGED_BLOCKED_USER");
				intent.putExtra("user_id", String.valueOf(user.getId()));
				LocalBroadcastManager.getInstance(ContactInfoActivity.this).sendBroadcast(intent);
				LocalBroadcastManager.getInstance(ContactInfoActivity.this).sendBroadcast(new Intent("actionRefreshUsers"));
			}
		});
	}

	/**
	 * Caches the unblock, then clears the flag, resets the label and sends the same two
	 * broadcasts.
	 */
	private void saveToUnBlockToDatabaseUser() {
		UserCacheSpice.UnBlockUser spice = new UserCacheSpice.UnBlockUser(this, user.getId());
		offlineSpiceManager.execute(spice, new CustomSpiceListener<Integer>() {
			@Override
			public void onRequestSuccess(final Integer arg0) {
				super.onRequestSuccess(arg0);
				user.isBlocked = false;
				((Button) findViewById(R.id.blockContact)).setText(getString(R.string.block_contact));
				Intent intent = new Intent("ACTION_MANAGED_BLOCKED_USER");
				intent.putExtra("user_id", String.valueOf(user.getId()));
				LocalBroadcastManager.getInstance(ContactInfoActivity.this).sendBroadcast(intent);
				LocalBroadcastManager.getInstance(ContactInfoActivity.this).sendBroadcast(new Intent("actionRefreshUsers"));
			}
		});
	}

	/**
	 * Unblock counterpart of saveToBlockToDatabase, with the same row-count rule and broadcasts.
	 */
	private void saveToUnBlockToDatabase() {
		if (contactsWithSameContactId.size() > 1) {
			String contactsId = getIdsLikeStringFromContacts(contactsWithSameContactId);
			ContactCacheSpice.UnBlockMoreContact spice = new ContactCacheSpice.UnBlockMoreContact(this, contactsId);
			offlineSpiceManager.execute(spice, new CustomSpiceListener<Integer>() {
				@Override
				public void onRequestSuccess(final Integer arg0) {
					super.onRequestSuccess(arg0);
					contact.isBlocked = false;
					((Button) findViewById(R.id.blockContact)).setText(getString(R.string.block_contact));
					Intent intent = new Intent("ACTION_MANAGED_BLOCKED_CONTACT");
					intent.putExtra("user_id", contact.phoneId);
					LocalBroadcastManager.getInstance(ContactInfoActivity.this).sendBroadcast(intent);
					LocalBroadcastManager.getInstance(ContactInfoActivity.this).sendBroadcast(new Intent("actionRefreshUsers"));

				}
			});
		} else {
			ContactCacheSpice.UnBlockContact spice = new ContactCacheSpice.UnBlockContact(this, Long.valueOf(contact.phoneId));
			offlineSpiceManager.execute(spice, new CustomSpiceListener<Integer>() {
				@Override
				public void onRequestSuccess(final Integer arg0) {
					super.onRequestSuccess(arg0);
					contact.isBlocked = false;
					((Button) findViewById(R.id.blockContact)).setText(getString(R.string.block_contact));
					Intent intent = new Intent("ACTION_MANAGED_BLOCKED_CONTACT");
					intent.putExtra("user_id", contact.phoneId);
					LocalBroadcastManager.getInstance(ContactInfoActivity.this).sendBroadcast(intent);
					LocalBroadcastManager.getInstance(ContactInfoActivity.this).sendBroadcast(new Intent("actionRefreshUsers"));
				}
			});
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A call-in-progress intent only adjusts the layout for the background call. Any other
		// intent reloads the screen data: it becomes the screen's intent, and the rows, the state
		// and the shown views of the earlier data go back to how the layout starts.
		if (intent.getBooleanExtra("IsCAllACtive", false)) {
			// Only the layout is adjusted; the shown data stays.
			setViewWhenCallIsInBackground(R.id.wholeScreen, R.id.actionBarLayout, true);
		} else {
			setIntent(intent);
			user = null;
			// contact is not cleared; getIntentData reassigns it only when the new intent carries
			// a contact or vCard extra.
			contactsWithSameContactId = new ArrayList<Contact>();
			for (int id : new int[] { R.id.statusDetails, R.id.mobileDetails, R.id.phoneDetails, R.id.otherNumberDetails, R.id.emailDetails }) {
				LinearLayout details = (LinearLayout) findViewById(id);
				// Keeps each section's first child, its header, and removes every row added after
				// it.
				details.removeViews(1, details.getChildCount() - 1);
			}
			for (int id : new int[] { R.id.statusDetails, R.id.mobileDetails, R.id.emailDetails, R.id.sendMessage, R.id.blockContact, R.id.inviteContact, R.id.loadingLayout }) {
				findViewById(id).setVisibility(View.VISIBLE);
			}
			for (int id : new int[] { R.id.phoneDetails, R.id.otherNumberDetails, R.id.addToContact }) {
				// Landline, other and add-to-contacts start hidden; each fill path shows what it
				// needs.
				findViewById(id).setVisibility(View.GONE);
			}
			((Button) findViewById(R.id.blockContact)).setText(getString(R.string.block_contact));
			getIntentData(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// Deletes only the newest temp vCard; earlier ones from repeated clicks stay in the vcard
		// folder.
		if (vCardTempFile != null && vCardTempFile.exists()) {
			vCardTempFile.delete();
		}
		super.onDestroy();
	}

	/**
	 * time is epoch seconds. Under 60 s shows seconds, under an hour minutes, under a day hours,
	 * each floored and using the singular string for 1; e.g. 7300 s ago gives 2 hours. Older
	 * values count days on 86400-second boundaries from the epoch, so a difference of 1 shows
	 * yesterday.
	 */
	private String formatTime(long time) {
		long currentTimeSec = System.currentTimeMillis() / 1000;
		long currentTimeSecLongDate = currentTimeSec / (24 * 60 * 60);
		String lastSeen;
		long timeLongDate = time / (24 * 60 * 60);
		if ((currentTimeSec - time) < 60) {
			lastSeen = (currentTimeSec - time) + getResources().getString(R.string._seconds_ago);
		} else if ((currentTimeSec - time) < 60 * 60) {
			if (((currentTimeSec - time) / 60) == 1) {
				lastSeen = getResources().getString(R.string.minute_ago);
			} else {
				lastSeen = ((currentTimeSec - time) / 60) + getResources().getString(R.string._minutes_ago);
			}
		} else if ((currentTimeSec - time) < 24 * 60 * 60) {
			if (((currentTimeSec - time) / 60 / 60) == 1) {
				lastSeen = getResources().getString(R.string.hour_ago);
			} else {
				lastSeen = ((currentTimeSec - time) / 60 / 60) + getResources().getString(R.string._hours_ago);
			}
		} else {
			if ((currentTimeSecLongDate - timeLongDate) == 1) {
				lastSeen = getResources().getString(R.string.yesterday);
			} else {
				lastSeen = (currentTimeSecLongDate - timeLongDate) + getResources().getString(R.string._days_ago);
			}
		}
		return lastSeen;
	}

	/**
	 * Joins phone ids with commas, e.g. rows with ids 11 and 22 give "11,22". The loop reads
	 * contactsWithSameContactId, while the argument only decides the empty case, which returns "".
	 */
	private String getIdsLikeStringFromContacts(List<Contact> contacts) {
		String toReturn = "";
		if ((contacts != null && contacts.size() != 0)) {
			for (Contact contact : contactsWithSameContactId) {
				toReturn += contact.getPhone_id();
				toReturn += ",";
			}
			// Removes the trailing comma left by the loop.
			toReturn = toReturn.substring(0, toReturn.length() - 1);
		} else {
			toReturn = "";
		}
		return toReturn;
	}

	/**
	 * The Twitter choice is handed straight to TwitterManage.
	 */
	@Override
	public void onTwitterSelect(DialogTellAFriend dialogMain) {
		TwitterManage.shareToTwitter(this);
	}
}
