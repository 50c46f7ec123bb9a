package com.galvivia.hotpot12.ec;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shown by GetTicketActivity when no location permission is granted. Choosing a city there
 * replaces it with the store list.
 */
public class NoGPSFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nogps_fragment, container, false);

        return view;
    }
}
