/*
 * Bottom sheet with three buttons whose clicks all go to the hosting MainActivity's onClick, after
 * which the sheet dismisses itself.
 */
package com.sytaDor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class MainMenuFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_mainmenu, container, true);
        v.findViewById(R.id.btn_vpn).setOnClickListener(this);
        v.findViewById(R.id.btn_media).setOnClickListener(this);
        v.findViewById(R.id.btn_find_text).setOnClickListener(this);
        return v;
    }

    /**
     * The cast requires the host to be MainActivity; any other host throws ClassCastException.
     */
    @Override
    public void onClick(View view) {
        ((MainActivity)requireActivity()).onClick(view);
        dismiss();
    }
}
