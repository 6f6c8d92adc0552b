/*
 * Lists contacts stored as GlobalModel entries, each holding a model read as a User and an
 * optional address-book contact, with no selection. The constructor starts with an empty list, and
 * rows come from setData, addData or manageData, each followed by notifyDataSetChanged. getView
 * takes the name and status from the contact when one is attached and falls back to the User's
 * fields otherwise. It sizes the name, status and picture from font settings read once at
 * construction.
 */
package com.callabex.world.chat.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.callabex.world.R;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.lazy.ImageLoaderSpice;
import com.callabex.world.chat.models.GlobalModel;
import com.callabex.world.chat.models.User;
import com.callabex.world.chat.views.RoundImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GlobalModelContactsAdapter extends BaseAdapter {

	/**
	 * setData adopts the caller's list, so a later clearData or manageData changes that list.
	 */
	private List<GlobalModel> data = new ArrayList<>();
	private Context mContext;
	private ImageLoaderSpice imageLoaderSpice;
	private double fontMultiplier = 0d;
	private int fontSize = 0;


	public GlobalModelContactsAdapter(SpiceManager spiceManager, Context context) {
		super();
		mContext = context;

		imageLoaderSpice = ImageLoaderSpice.getInstance(context);
		imageLoaderSpice.setSpiceManager(spiceManager);
		fontSize = SpikaEnterpriseApp.getSharedPreferences().getFontSizeInInt();
		fontMultiplier = SpikaEnterpriseApp.getSharedPreferences().getFontSizeInDouble();
	}

	public void setSpiceManager(SpiceManager spiceManager) {
		imageLoaderSpice.setSpiceManager(spiceManager);
	}

	public Context getContext() {
		return mContext;
	}

	public void setData(List<GlobalModel> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	public void addData(List<GlobalModel> data) {
		this.data.addAll(data);
		notifyDataSetChanged();
	}

	public List<GlobalModel> getData(){
		return this.data;
	}

	public void clearData() {
		data.clear();
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the list from resultList and filters it by a name taken from the contact, otherwise
	 * from a User model's firstname, otherwise an empty string. Matching ignores case under the
	 * default locale. An item whose name is empty is removed whenever manageWith is non-empty.
	 */
	public void manageData(String manageWith, List<GlobalModel> resultList){
		data.clear();
		data.addAll(resultList);

		for(int i = 0; i < data.size(); i++){
			String name = "";
			if(data.get(i).contact != null){
				name = data.get(i).contact.name;
			}else if(data.get(i).getModel() != null && data.get(i).getModel() instanceof User){
				User temp = (User)data.get(i).getModel();
				if(temp.firstname != null){
					name = temp.firstname;
				}
			}

			if (!name.toLowerCase(Locale.getDefault()).contains(manageWith.toLowerCase(Locale.getDefault()))) {
				data.remove(i);
                // Steps back because remove shifted the next item into index i.
                i--;
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public GlobalModel getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).hashCode();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolderCharacter holder;
		if (convertView==null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_people_without_voice_control, parent, false);
			holder = new ViewHolderCharacter(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderCharacter)convertView.getTag();
		}

		// Skipped when the multiplier is 0 or the name already has fontSize in sp. Otherwise the
		// status text is 13 sp and the picture is 50 dp, each times the multiplier; for example,
		// 1.2 gives 15.6 sp and 60 dp.
		if(fontMultiplier != 0d && holder.itemName.getTextSize() != TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, mContext.getResources().getDisplayMetrics())){
			holder.itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

			float val = (float) (13d * fontMultiplier);
			holder.itemStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, val);

			val = (float) (50d * fontMultiplier);
			holder.itemImage.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, mContext.getResources().getDisplayMetrics());
			holder.itemImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, mContext.getResources().getDisplayMetrics());
		}

		holder.itemImage.setImageDrawable(null);
		final GlobalModel item = getItem(position);
		// getView requires every item's model to be a non-null User, because both the cast and the
		// image_thumb read depend on it.
		final User user = (User)item.getModel();

		// A thumbnail other than "default_user_image" is used first. After that come the contact's
		// thumbnail URI, then its full URI, then the bundled default. Only null is tested here, so
		// an empty thumbnail still goes to the loader.
		if(user.image_thumb != null && !user.image_thumb.equals("default_user_image")) {
			imageLoaderSpice.displayImage(holder.itemImage, user.image_thumb, ImageLoaderSpice.DEFAULT_USER_IMAGE);
		} else if(item.contact != null && (item.contact.imageThumbStringUri != null || item.contact.imageStringUri != null)){
			if (item.contact.imageThumbStringUri != null) {
				holder.itemImage.setImageURI(Uri.parse(item.contact.imageThumbStringUri));
			} else {
				holder.itemImage.setImageURI(Uri.parse(item.contact.imageStringUri));
			}
		} else {
			holder.itemImage.setImageResource(R.drawable.default_user_image);
		}

		((RoundImageView)holder.itemImage).setBorderColor(convertView.getContext().getResources().getColor(R.color.light_light_gray));

		// Shows the contact name when a contact is attached. Otherwise it shows the User id, with
		// the first name in brackets when present; for example, id 42 with "Ana" gives "42 (Ana)".
		if(item.contact != null){
			holder.itemName.setText(item.contact.name);
		}else if(!TextUtils.isEmpty(user.firstname)){
			holder.itemName.setText(""+user.id+" ("+user.firstname+")");
		}else{
			holder.itemName.setText(""+user.id);
		}

		// Hiding and clearing the status is needed because rows are reused; without it, a recycled
		// row would keep the previous contact's status.
		if(item.contact != null && !TextUtils.isEmpty(item.contact.status)){
			holder.itemStatus.setVisibility(View.VISIBLE);
			holder.itemStatus.setText(item.contact.status);
		}else{
			holder.itemStatus.setVisibility(View.GONE);
			holder.itemStatus.setText("");
		}

		return convertView;
	}

	public class ViewHolderCharacter {
		public ImageView itemImage;
		public TextView itemName;
		public TextView itemStatus;

		public ViewHolderCharacter(View base) {
			itemImage = (ImageView)base.findViewById(R.id.item_image);
			itemName = (TextView)base.findViewById(R.id.item_name);
			itemStatus = (TextView)base.findViewById(R.id.item_status);
		}
	}

}
