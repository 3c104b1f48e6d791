/*
 * Shows the upload tab by inflating a fixed layout. It has no state and no handlers of its own.
 */
package com.quanelix.sinhalajokeposts.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.quanelix.sinhalajokeposts.R;

/**
 * The upload tab's page.
 */
public class UploadFragment extends Fragment {

    public UploadFragment(Activity activity) {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_upload, container, false);
    }
}
