/*
 * Shows broadcasts as list rows, each with a name and a round picture. The picture is fetched
 * through the image loader, which is given the default group image as its fallback. The list is
 * filled by the constructor, setData, addData or manageData, and each change calls
 * notifyDataSetChanged. getView reuses rows through a holder kept as the view tag, and it scales
 * the text and picture from font settings read once at construction.
 */
package com.callabex.world.chat.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.octo.android.robospice.SpiceManager;
import com.callabex.world.R;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.lazy.ImageLoaderSpice;
import com.callabex.world.chat.models.Broadcast;
import com.callabex.world.chat.views.RobotoRegularTextView;
import com.callabex.world.chat.views.RoundImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class BroadcastAdapter extends BaseAdapter {
	
	/**
	 * setData adopts the caller's list, so a later clearData or manageData changes that list.
	 */
	private List<Broadcast> data = new ArrayList<>();
	private Context mContext;
	private ImageLoaderSpice imageLoaderSpice;
	
	private double fontMultiplier = 0d;
	private int fontSize = 0;
	

	public BroadcastAdapter(SpiceManager spiceManager, Context context, Collection<Broadcast> data, int placeholderId){
		super();
		mContext = context;
		this.data.addAll(data);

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
	
	public void setData(List<Broadcast> data){
		this.data = data;
		notifyDataSetChanged();
	}

	public void addData(List<Broadcast> data){
		this.data.addAll(data);
		notifyDataSetChanged();
	}
	
	public List<Broadcast> getData(){
		return this.data;
	}
	
	/**
	 * Rebuilds the list from resultList and keeps broadcasts whose name contains manageWith,
	 * ignoring case under the default locale. For example, with [News, Team] and "ne", only News
	 * remains; an empty manageWith keeps all broadcasts.
	 */
	public void manageData(String manageWith, List<Broadcast> resultList){
		data.clear();
		data.addAll(resultList);
		
		for(int i = 0; i < data.size(); i++){
			if (!data.get(i).name.toLowerCase(Locale.getDefault()).contains(manageWith.toLowerCase(Locale.getDefault()))) {
				data.remove(i);
                // Steps back because remove shifted the next broadcast into index i.
                i--;
			}
		}
		
		notifyDataSetChanged();
	}

	public void clearData() {
		data.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Broadcast getItem(int position) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_group, parent, false);
			holder = new ViewHolderCharacter(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderCharacter)convertView.getTag();
		}
		
		// This step is skipped when the multiplier is 0, or when the name already has fontSize in
		// sp. Otherwise the picture side becomes 50 dp times the multiplier; for example, 1.5
		// gives 75 dp.
		if(fontMultiplier != 0d && holder.broadcastName.getTextSize() != TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, mContext.getResources().getDisplayMetrics())){
			holder.broadcastName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			
			float val = (float) (50d * fontMultiplier);
			holder.broadcastImage.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, mContext.getResources().getDisplayMetrics());
			holder.broadcastImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, mContext.getResources().getDisplayMetrics());
		}

		// Clears the recycled row's previous picture before the loader sets a new one.
		holder.broadcastImage.setImageDrawable(null);
		Broadcast item = getItem(position);

		imageLoaderSpice.displayImage(holder.broadcastImage, item.image_thumb, ImageLoaderSpice.DEFAULT_GROUP_IMAGE);
		((RoundImageView) holder.broadcastImage).setBorderColor(convertView.getContext().getResources().getColor(R.color.light_light_gray));
		holder.broadcastName.setText(item.name);
		return convertView;
	}
	
	 /**
	  * Holds a row's views so that findViewById runs once per inflated row. The item_image view
	  * must be a RoundImageView, because getView casts it to that type.
	  */
	 public class ViewHolderCharacter {
			public ImageView broadcastImage;
			public RobotoRegularTextView broadcastName;
			public RobotoRegularTextView lastMessage;
			
		 public ViewHolderCharacter(View base) {
			 broadcastImage = (ImageView)base.findViewById(R.id.item_image);
			 broadcastName = (RobotoRegularTextView)base.findViewById(R.id.item_name);
		 }
	 }
	
}
