/*
 * Shows the recordings list, using the adapter shared through the RecordingManager singleton.
 */
package com.cyletor.screenrecording;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

public class RecordingFragment extends Fragment {

    public ListView recordingsList;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recordings, container, false);

        recordingsList = view.findViewById(R.id.recordingsList);

        // Passing the activity lets the adapter's rows start viewers and show dialogs.
        recordingsList.setAdapter(RecordingManager.getInstance(getActivity()).getAdapter(getActivity()));

        return view;
    }
}
