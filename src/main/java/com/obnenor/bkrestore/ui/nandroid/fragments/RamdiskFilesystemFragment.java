/*
 * Supplies a fragment whose whole view is the fragment_ramdisk_filesystem layout, with no
 * behaviour of its own.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnenor.bkrestore.R;

public class RamdiskFilesystemFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment manager adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_ramdisk_filesystem, container, false);
    }


}
