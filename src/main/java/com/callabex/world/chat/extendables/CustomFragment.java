package com.callabex.world.chat.extendables;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.octo.android.robospice.SpiceManager;
import com.callabex.world.chat.lazy.ImageLoaderSpice;

/**
 * Base of the app's fragments: the spice managers, the progress dialog and the image loader of
 * the BaseActivity that hosts the fragment. The managers are taken when the fragment is attached,
 * so they can be used from onCreateView on.
 */
public class CustomFragment extends Fragment {

    /**
     * The host's network spice manager.
     */
    public SpiceManager spiceManager;
    /**
     * The host's spice manager for the local database work.
     */
    public SpiceManager offlineSpiceManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        takeFromActivity(getActivity());
    }

    private void takeFromActivity(Activity activity) {
        if (activity instanceof BaseActivity) {
            spiceManager = ((BaseActivity) activity).spiceManager;
            offlineSpiceManager = ((BaseActivity) activity).offlineSpiceManager;
        }
    }

    /**
     * Shows (true) or hides (false) the host's progress dialog.
     */
    public void handleProgress(boolean show) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).handleProgress(show);
        }
    }

    public ImageLoaderSpice getImageLoader() {
        if (getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).getImageLoader();
        }
        return ImageLoaderSpice.getInstance(getActivity());
    }
}
