package com.galvivia.hotpot12.ec;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Shown by GetTicketActivity when no location permission is granted. Choosing a city there
 * replaces it with the store list; its button opens the location settings.
 */
public class NoGPSFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nogps_fragment, container, false);

        Button btnLocationSetting = (Button) view.findViewById(R.id.btn_location_setting);
        btnLocationSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        return view;
    }
}
