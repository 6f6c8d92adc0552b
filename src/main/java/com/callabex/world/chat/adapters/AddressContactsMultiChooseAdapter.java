/*
 * Backs a list of address-book contacts that can each be ticked, keeping the tick state in each
 * contact's isChecked flag. The list is filled by the constructor, setData, addData or manageData,
 * and each change calls notifyDataSetChanged so the list redraws. getView binds a recycled row per
 * contact and sizes it from font settings that are read only once, at construction. A click on a
 * row's checkbox flips that contact's flag and reports it to the optional listener, and
 * getCheckedContacts later gathers the ticked contacts.
 */
package com.callabex.world.chat.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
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
import com.callabex.world.chat.views.RoundImageView;
import com.callabex.world.contacts.ContactFromAddressBook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class AddressContactsMultiChooseAdapter extends BaseAdapter {

	/**
	 * setData adopts the caller's list rather than copying it, so a later clearData or manageData
	 * changes that caller's list too.
	 */
	private List<ContactFromAddressBook> data = new ArrayList<>();
	private Context mContext;
	private ImageLoaderSpice imageLoaderSpice;
	private double fontMultiplier = 0d;
	private int fontSize = 0;
	private OnChangeListener<ContactFromAddressBook> changedListener;

	public AddressContactsMultiChooseAdapter(SpiceManager spiceManager, Context context, Collection<ContactFromAddressBook> data, int placeholderId) {
		super();
		mContext = context;
		// Copies the contact references into the adapter's own list, so adding to or removing from
		// the passed collection later does not change the rows.
		this.data.addAll(data);
		imageLoaderSpice = ImageLoaderSpice.getInstance(context);
		imageLoaderSpice.setSpiceManager(spiceManager);
		fontSize = SpikaEnterpriseApp.getSharedPreferences().getFontSizeInInt();
		fontMultiplier = SpikaEnterpriseApp.getSharedPreferences().getFontSizeInDouble();
	}

	public void setSpiceManager(SpiceManager spiceManager) {
		imageLoaderSpice.setSpiceManager(spiceManager);
	}

	public void setOnChangeListener(OnChangeListener<ContactFromAddressBook> lis) {
        changedListener = lis;
	}

	public Context getContext() {
		return mContext;
	}

	public void setData(List<ContactFromAddressBook> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	public void addData(List<ContactFromAddressBook> data) {
		this.data.addAll(data);
		notifyDataSetChanged();
	}

	public List<ContactFromAddressBook> getData(){
		return this.data;
	}

	public void clearData() {
		data.clear();
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the list from resultList and keeps only contacts whose name contains manageWith,
	 * ignoring case under the default locale. An empty manageWith keeps every contact. For
	 * example, with [Anna, Bob, Carla] and "an", Bob and Carla are removed and only [Anna]
	 * remains.
	 */
	public void manageData(String manageWith, List<ContactFromAddressBook> resultList){
		data.clear();
		data.addAll(resultList);

		for(int i = 0; i < data.size(); i++){
			String name = data.get(i).name;
			if (!name.toLowerCase(Locale.getDefault()).contains(manageWith.toLowerCase(Locale.getDefault()))) {
				data.remove(i);
                // Removing an item shifts the next contact into index i, so the index steps back;
                // without this, that contact would be skipped.
                i--;
			}
		}

		notifyDataSetChanged();
	}

    /**
     * Returns a new list, in row order, of each contact whose isChecked flag is set by the row
     * checkboxes.
     */
    public ArrayList<ContactFromAddressBook> getCheckedContacts(){
        ArrayList<ContactFromAddressBook> list = new ArrayList<>();

        for(ContactFromAddressBook item:data){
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
	public ContactFromAddressBook getItem(int position) {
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

		// Resizing runs only when the multiplier is non-zero and the row's pixel text size differs
		// from fontSize in sp, so a recycled row that is already resized is skipped. The avatar
		// side is 50 dp times the multiplier; for example, 1.2 gives 60 dp, which is 120 px at
		// density 2.
		if(fontMultiplier != 0d && holder.itemName.getTextSize() != TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, mContext.getResources().getDisplayMetrics())){
            Log.d("LOG", "CORRECT");
            holder.itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

            float val = (float) (50d * fontMultiplier);
            holder.itemImage.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, mContext.getResources().getDisplayMetrics());
            holder.itemImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, mContext.getResources().getDisplayMetrics());
        }

		// Clears the previous contact's picture from the recycled row before a new source is
		// chosen.
		holder.itemImage.setImageDrawable(null);
		final ContactFromAddressBook item = getItem(position);
		// Avatar sources are tried in this order: a non-empty thumbnail other than
		// "default_user_image" through the loader, then the full image URI, then the thumbnail
		// URI, then the bundled default.
		if(!TextUtils.isEmpty(item.imageThumb) && !item.imageThumb.equals("default_user_image")) {
			imageLoaderSpice.displayImage(holder.itemImage, item.imageThumb, ImageLoaderSpice.DEFAULT_USER_IMAGE);
		} else if(!TextUtils.isEmpty(item.imageStringUri)){
			holder.itemImage.setImageURI(Uri.parse(item.imageStringUri));
		} else if(!TextUtils.isEmpty(item.imageThumbStringUri)){
			holder.itemImage.setImageURI(Uri.parse(item.imageThumbStringUri));
		} else {
			holder.itemImage.setImageResource(R.drawable.default_user_image);
		}

		((RoundImageView)holder.itemImage).setBorderColor(convertView.getContext().getResources().getColor(R.color.light_light_gray));
		holder.itemName.setText(item.name);

		// The checkbox is set from the model on each bind because recycled rows keep the old
		// state, and the listener is replaced so it points at this row's contact.
		holder.itemCheck.setChecked(item.isChecked);
        holder.itemCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.isChecked = !item.isChecked;

                ((CompoundButton)v).setChecked(item.isChecked);

				if(changedListener != null)
                	changedListener.onChange(data.get(position), false);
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
