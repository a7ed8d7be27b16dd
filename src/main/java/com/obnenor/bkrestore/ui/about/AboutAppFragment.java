/*
 * About screen whose four buttons share one click listener. Three of them open external web pages
 * through an ACTION_VIEW intent, and the fourth shows the change log dialog.
 */
package com.obnenor.bkrestore.ui.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obnenor.bkrestore.R;

public class AboutAppFragment extends Fragment implements View.OnClickListener{

    private View root;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The listeners are set on views inside this layout. Every button id must exist there, or
        // findViewById returns null and setting the listener fails.
        root = inflater.inflate(R.layout.fragment_about_app, container, false);
        root.findViewById(R.id.button_xda).setOnClickListener(this);
        root.findViewById(R.id.button_icons).setOnClickListener(this);
        root.findViewById(R.id.button_libsus).setOnClickListener(this);
        root.findViewById(R.id.button_changes).setOnClickListener(this);

        return root;
    }


    @Override
    public void onClick(View view) {
        // Dispatch is by view id, and any id not listed does nothing.
        switch (view.getId()){
            case R.id.button_xda:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://forum.xda-developers.com/t/app-v3-0_alpha-1-nandroid-manager.2044414/")));
                break;
            case R.id.button_icons:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://materialdesignicons.com/")));
                break;
            case R.id.button_libsus:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/Chainfire/libsuperuser")));
                break;
            case R.id.button_changes:
                // The ChangeLogDialog constructor already shows the dialog, so no show() call
                // follows.
                new ChangeLogDialog(getActivity());
                break;


        }
    }
}
