package com.callabex.world.chat.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.callabex.world.R;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.lazy.ImageLoaderSpice;
import com.callabex.world.chat.models.User;
import com.callabex.world.chat.utils.Utils;
import com.callabex.world.chat.views.RoundImageView;
import com.callabex.world.contacts.ContactFromAddressBook;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * List adapter for address-book contacts (or the users they wrap) whose rows can be swiped: a
 * horizontal swipe of at least SWIPE_DISTANCE_DP tells the listener which row went right or left.
 */
public class AddressContactsAdapterWithSwipeLeft extends BaseAdapter {

	/**
	 * How far a row must be dragged sideways to count as a swipe.
	 */
	public static final int SWIPE_DISTANCE_DP = 100;

	public interface OnSwipe {
		void onSwipeRight(ContactFromAddressBook contact);

		void onSwipeLeft(ContactFromAddressBook contact);
	}

	private List<ContactFromAddressBook> data = new ArrayList<>();
	private Context mContext;
	private ImageLoaderSpice imageLoaderSpice;
	private double fontMultiplier = 0d;
	private int fontSize = 0;
	private OnSwipe swipeListener;
	private int swipeDistance;
	private int touchSlop;

	public AddressContactsAdapterWithSwipeLeft(SpiceManager spiceManager, Context context, List<ContactFromAddressBook> data, OnSwipe listener) {
		super();
		mContext = context;
		// Copies the given list, as the other contact adapters do.
		this.data.addAll(data);
		swipeListener = listener;
		imageLoaderSpice = ImageLoaderSpice.getInstance(context);
		imageLoaderSpice.setSpiceManager(spiceManager);
		fontSize = SpikaEnterpriseApp.getSharedPreferences().getFontSizeInInt();
		fontMultiplier = SpikaEnterpriseApp.getSharedPreferences().getFontSizeInDouble();
		swipeDistance = Utils.getPxFromDp(SWIPE_DISTANCE_DP, context.getResources());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addData(List<ContactFromAddressBook> data) {
		this.data.addAll(data);
		notifyDataSetChanged();
	}

	public void clearData() {
		data.clear();
		notifyDataSetChanged();
	}

	/**
	 * Replaces the rows with resultList, keeping only rows whose shown name contains manageWith,
	 * ignoring case in the default locale. resultList must not be the adapter's own list.
	 */
	public void manageData(String manageWith, List<ContactFromAddressBook> resultList) {
		data.clear();
		data.addAll(resultList);

		String filter = manageWith.toLowerCase(Locale.getDefault());
		for (int i = 0; i < data.size(); i++) {
			String name = getShownName(data.get(i));
			if (!name.toLowerCase(Locale.getDefault()).contains(filter)) {
				data.remove(i);
				i--;
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * The name of the row: the wrapped user's first and last name, else the contact's name.
	 */
	private String getShownName(ContactFromAddressBook item) {
		User user = item.user;
		if (user != null) {
			String name = ((user.firstname == null ? "" : user.firstname) + " " + (user.lastname == null ? "" : user.lastname)).trim();
			if (!TextUtils.isEmpty(name)) {
				return name;
			}
		}
		return item.name == null ? "" : item.name;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ContactFromAddressBook getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).hashCode();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolderSwipe holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_swipe_contact, parent, false);
			holder = new ViewHolderSwipe(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderSwipe) convertView.getTag();
		}

		// A multiplier of 0 means no font preference, so the layout sizes stay.
		if (fontMultiplier != 0d && holder.itemName.getTextSize() != TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, mContext.getResources().getDisplayMetrics())) {
			holder.itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			float val = (float) (50d * fontMultiplier);
			holder.itemImage.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, mContext.getResources().getDisplayMetrics());
			holder.itemImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, mContext.getResources().getDisplayMetrics());
		}

		final ContactFromAddressBook item = getItem(position);
		holder.item = item;
		convertView.setTranslationX(0);

		holder.itemImage.setImageDrawable(null);
		if (item.user != null && !TextUtils.isEmpty(item.user.image_thumb)) {
			imageLoaderSpice.displayImage(holder.itemImage, item.user.image_thumb, ImageLoaderSpice.DEFAULT_USER_IMAGE);
		} else if (!TextUtils.isEmpty(item.imageThumb) && !item.imageThumb.equals("default_user_image")) {
			imageLoaderSpice.displayImage(holder.itemImage, item.imageThumb, ImageLoaderSpice.DEFAULT_USER_IMAGE);
		} else if (!TextUtils.isEmpty(item.imageStringUri)) {
			holder.itemImage.setImageURI(Uri.parse(item.imageStringUri));
		} else if (!TextUtils.isEmpty(item.imageThumbStringUri)) {
			holder.itemImage.setImageURI(Uri.parse(item.imageThumbStringUri));
		} else {
			holder.itemImage.setImageResource(R.drawable.default_user_image);
		}

		((RoundImageView) holder.itemImage).setBorderColor(convertView.getContext().getResources().getColor(R.color.light_light_gray));
		holder.itemName.setText(getShownName(item));

		convertView.setOnTouchListener(holder.swipeTouchListener);

		return convertView;
	}

	public class ViewHolderSwipe {
		public ImageView itemImage;
		public TextView itemName;
		/**
		 * The contact the row shows now; the touch listener reads it, so it follows row recycling.
		 */
		public ContactFromAddressBook item;

		/**
		 * Follows the finger sideways and, on release past swipeDistance, reports the swipe.
		 */
		public View.OnTouchListener swipeTouchListener = new View.OnTouchListener() {
			private float downX;
			private boolean swiping = false;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						downX = event.getRawX();
						swiping = false;
						return true;
					case MotionEvent.ACTION_MOVE: {
						float dx = event.getRawX() - downX;
						if (!swiping && Math.abs(dx) > touchSlop) {
							swiping = true;
							// The list must not take the gesture over as a scroll now.
							if (v.getParent() != null) {
								v.getParent().requestDisallowInterceptTouchEvent(true);
							}
						}
						if (swiping) {
							v.setTranslationX(dx);
						}
						return true;
					}
					case MotionEvent.ACTION_UP: {
						float dx = event.getRawX() - downX;
						v.setTranslationX(0);
						swiping = false;
						if (item != null && swipeListener != null) {
							if (dx >= swipeDistance) {
								swipeListener.onSwipeRight(item);
							} else if (dx <= -swipeDistance) {
								swipeListener.onSwipeLeft(item);
							}
						}
						return true;
					}
					case MotionEvent.ACTION_CANCEL:
						v.setTranslationX(0);
						swiping = false;
						return true;
					default:
						return false;
				}
			}
		};

		public ViewHolderSwipe(View base) {
			itemImage = (ImageView) base.findViewById(R.id.item_image);
			itemName = (TextView) base.findViewById(R.id.item_name);
		}
	}

}
