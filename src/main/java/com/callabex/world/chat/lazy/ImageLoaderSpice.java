package com.callabex.world.chat.lazy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.callabex.world.R;
import com.callabex.world.chat.api.robospice.FileSpice;
import com.callabex.world.chat.listeners.OnImageDisplayFinishListener;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows server images in ImageViews: the file with the given id is downloaded through the spice
 * manager (FileSpice.DownloadFile), decoded and kept in memory; an empty id or a failure shows the
 * default image.
 */
public class ImageLoaderSpice {

	public static final int DEFAULT_USER_IMAGE = R.drawable.default_user_image;

	public static final int DEFAULT_GROUP_IMAGE = R.drawable.default_group_image;

	private static ImageLoaderSpice instance;

	private SpiceManager spiceManager;

	/**
	 * Decoded images by file id, bounded by an eighth of the heap.
	 */
	private final LruCache<String, Bitmap> memoryCache;

	/**
	 * The id each view shows last, so a late reply for a recycled list row does not overwrite the
	 * row's newer image.
	 */
	private final Map<ImageView, String> viewIds = new WeakHashMap<ImageView, String>();

	private ImageLoaderSpice() {
		int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		memoryCache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public static synchronized ImageLoaderSpice getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoaderSpice();
		}
		return instance;
	}

	/**
	 * The manager that runs the downloads (a network one, on OkHttpService).
	 */
	public void setSpiceManager(SpiceManager spiceManager) {
		this.spiceManager = spiceManager;
	}

	public void displayImage(ImageView imageView, String id, int defaultImage) {
		displayImage(imageView, id, defaultImage, null);
	}

	/**
	 * Shows the image with the given file id; the default image stands while it loads and stays on
	 * an empty id or a failure. The listener, when given, hears whether the image was shown.
	 */
	public void displayImage(final ImageView imageView, final String id, final int defaultImage, final OnImageDisplayFinishListener listener) {
		if (TextUtils.isEmpty(id)) {
			viewIds.remove(imageView);
			imageView.setImageResource(defaultImage);
			finish(listener, false);
			return;
		}

		Bitmap cached = memoryCache.get(id);
		if (cached != null) {
			viewIds.put(imageView, id);
			imageView.setImageBitmap(cached);
			finish(listener, true);
			return;
		}

		imageView.setImageResource(defaultImage);
		if (spiceManager == null) {
			viewIds.remove(imageView);
			finish(listener, false);
			return;
		}

		viewIds.put(imageView, id);
		spiceManager.execute(new FileSpice.DownloadFile(id), new CustomSpiceListener<byte[]>() {
			@Override
			public void onRequestFailure(SpiceException exception) {
				super.onRequestFailure(exception);
				if (id.equals(viewIds.get(imageView))) {
					imageView.setImageResource(defaultImage);
				}
				finish(listener, false);
			}

			@Override
			public void onRequestSuccess(byte[] result) {
				super.onRequestSuccess(result);
				Bitmap bitmap = result == null ? null : BitmapFactory.decodeByteArray(result, 0, result.length);
				if (bitmap == null) {
					if (id.equals(viewIds.get(imageView))) {
						imageView.setImageResource(defaultImage);
					}
					finish(listener, false);
					return;
				}
				memoryCache.put(id, bitmap);
				if (id.equals(viewIds.get(imageView))) {
					imageView.setImageBitmap(bitmap);
				}
				finish(listener, true);
			}
		});
	}

	private static void finish(OnImageDisplayFinishListener listener, boolean success) {
		if (listener != null) {
			listener.onFinish(success);
		}
	}
}
