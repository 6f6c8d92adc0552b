/*
 * Lets the user tick several GlobalModel contacts, storing each tick in the item's isChecked flag.
 * Data comes from a copy made in the constructor, or from setData, addData or manageData, and each
 * change calls notifyDataSetChanged. getView shows the contact name when a contact is attached,
 * otherwise the User's id and first name, and sizes the row from font settings read once at
 * construction. A checkbox click flips the item's flag and notifies the optional listener, and
 * getCheckedContacts gathers the ticked items from the current list.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.callabex.world.R;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.lazy.ImageLoaderSpice;
import com.callabex.world.chat.listeners.OnChangeListener;
import com.callabex.world.chat.models.GlobalModel;
import com.callabex.world.chat.models.User;
import com.callabex.world.chat.views.RoundImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class GlobalModelContactsMultiChooseAdapter extends BaseAdapter {

	/**
	 * setData adopts the caller's list, so a later clearData or manageData changes that list.
	 */
	private List<GlobalModel> data = new ArrayList<>();
	private Context mContext;
	private ImageLoaderSpice imageLoaderSpice;
	private double fontMultiplier = 0d;
	private int fontSize = 0;
	private OnChangeListener<GlobalModel> changedListener;

	public GlobalModelContactsMultiChooseAdapter(SpiceManager spiceManager, Context context, Collection<GlobalModel> data) {
		super();
		mContext = context;
		// Copies the item references into the adapter's own list; the items, and so their
		// isChecked flags, stay shared with the caller.
		this.data.addAll(data);
		imageLoaderSpice = ImageLoaderSpice.getInstance(context);
		imageLoaderSpice.setSpiceManager(spiceManager);
		fontSize = SpikaEnterpriseApp.getSharedPreferences().getFontSizeInInt();
		fontMultiplier = SpikaEnterpriseApp.getSharedPreferences().getFontSizeInDouble();
	}

	public void setSpiceManager(SpiceManager spiceManager) {
		imageLoaderSpice.setSpiceManager(spiceManager);
	}

	public void setOnChangeListener(OnChangeListener<GlobalModel> lis) {
        changedListener = lis;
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
	 * Rebuilds the list from resultList and filters by the contact name, otherwise a User model's
	 * firstname, otherwise an empty string. Matching ignores case under the default locale. For
	 * example, with "mar", a contact "Maria" and a User "Mark" both stay, while a User with no
	 * firstname is removed.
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

    /**
     * Returns a new list, in row order, of each item whose isChecked flag is set.
     */
    public ArrayList<GlobalModel> getCheckedContacts(){
        ArrayList<GlobalModel> list = new ArrayList<>();

        for(GlobalModel item:data){
            if(item.isChecked)
                list.add(item);
        }
        return list;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_people_with_check, parent, false);
			holder = new ViewHolderCharacter(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderCharacter)convertView.getTag();
		}

		// Skipped when the multiplier is 0 or the name already has fontSize in sp. Otherwise the
		// picture becomes 50 dp times the multiplier; for example, 0.8 gives 40 dp.
		if(fontMultiplier != 0d && holder.itemName.getTextSize() != TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, mContext.getResources().getDisplayMetrics())){
            holder.itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

            float val = (float) (50d * fontMultiplier);
            holder.itemImage.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, mContext.getResources().getDisplayMetrics());
            holder.itemImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, mContext.getResources().getDisplayMetrics());
        }

		holder.itemImage.setImageDrawable(null);
		final GlobalModel item = getItem(position);
		// Every item's model must be a non-null User, because this cast and the image_thumb read
		// depend on it.
		final User user = (User)item.getModel();

		// A thumbnail other than "default_user_image" goes through the loader first. After that
		// come the contact's thumbnail URI, then its full URI, then the bundled default picture.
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
		// the first name in brackets when present; for example, id 7 with "Ivo" gives "7 (Ivo)".
		if(item.contact != null){
			holder.itemName.setText(item.contact.name);
		}else if(!TextUtils.isEmpty(user.firstname)){
			holder.itemName.setText(""+user.id+" ("+user.firstname+")");
		}else{
			holder.itemName.setText(""+user.id);
		}


		// The checkbox is restored from the model on each bind because recycled rows keep the old
		// state, and the listener is replaced so it targets this row's item.
		holder.itemCheck.setChecked(item.isChecked);
		holder.itemCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the model flag first and then sets the box from it, so the view and the
                // model agree. The listener then receives the item at this row's position, with
                // false as its second argument.
                item.isChecked = !item.isChecked;
                ((CompoundButton)v).setChecked(item.isChecked);

				if(changedListener != null){
                	changedListener.onChange(data.get(position), false);
				}
            }
        });

		return convertView;
	}

	public class ViewHolderCharacter {
		public ImageView itemImage;
		public TextView itemName;
		public CheckBox itemCheck;

		public ViewHolderCharacter(View base) {
			itemImage = (ImageView)base.findViewById(R.id.item_image);
			itemName = (TextView)base.findViewById(R.id.item_name);
			itemCheck = (CheckBox)base.findViewById(R.id.item_check);
		}
	}
}
