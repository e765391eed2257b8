/*
 * Shows the mobile info screen: onCreateView inflates fragment_mobile_info against the container
 * without attaching it, since the fragment manager attaches it.
 */
package com.pribenia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pribenia.R;

public class MobileInfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mobile_info, container, false);
    }
}
