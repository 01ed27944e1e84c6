/*
 * Keeps the list of recordings in a singleton, stored as JSON in private shared preferences. The
 * constructor loads the list and wraps it in a RecordingAdapter. Adding and deleting go through
 * that adapter and then write the whole list back.
 */
package com.cyletor.screenrecording;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyletor.screenrecording.data.Recording;
import com.cyletor.screenrecording.utilities.FileUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class RecordingManager {
    static final public String TAG = "com.cyletor.screenrecording.RecordingManager";

    public Context context;
    public static final String RECORDINGS_KEY =  TAG + ".RECORDINGS_KEY";

    static public RecordingManager sInstance = null;
    /**
     * The adapter is built over this list itself, so its add, remove and sort change the list that
     * saveRecordings serializes.
     */
    public List<Recording> mRecordings = new ArrayList<>();
    public RecordingAdapter adapter;

    /**
     * Sorts newest first. With TimeMS values of 100 and 200, comparing 100 to 200 returns 1, so
     * 200 comes first.
     */
    public Comparator<Recording> mRecordingCompator = new Comparator<Recording>() {
        @Override
        public int compare(Recording lhs, Recording rhs) {
            return lhs.TimeMS == rhs.TimeMS ? 0 : lhs.TimeMS < rhs.TimeMS ? 1 : -1;
        }

        @Override
        public boolean equals(Object object) {
            return false;
        }
    };

    /**
     * Only the application context of the first call is kept, so no activity outlives its
     * screen here. Later contexts are ignored.
     */
    static public RecordingManager getInstance(Context context){
        if (sInstance == null){
            sInstance = new RecordingManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Loads from preferences right away, so the list is ready as soon as getInstance returns.
     */
    public RecordingManager(Context context){
        this.context = context;

        loadRecordings();
    }

    public final void loadRecordings(){
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String json = sharedPreferences.getString(RECORDINGS_KEY, null);
        if (json != null){
            // When nothing is stored, the empty list created with the field is kept.
            mRecordings = gson.fromJson(json, new TypeToken<Collection<Recording>>(){}.getType());
        }

        adapter = new RecordingAdapter(context, R.layout.recording_view, mRecordings);
        adapter.sort(mRecordingCompator);
    }

    public void addRecording(Recording recording){

        // Sorting after each add keeps the newest recording at the top. Both calls update the list
        // shown by the adapter.
        adapter.add(recording);
        adapter.sort(mRecordingCompator);

        saveRecordings();
    }

    /**
     * Removes the entry from the list, deletes its video, thumbnail and any audio file, then saves
     * the shorter list.
     */
    public void deleteRecording(Recording recording){
        ScreenRecordingApp.getInstance().sendEvent("Recording", "Delete Recording", null);

        adapter.remove(recording);

        FileUtilities.DeleteFile(recording.VideoPath);
        FileUtilities.DeleteFile(recording.ThumbnailPath);
        if (recording.AudioPath != null) FileUtilities.DeleteFile(recording.AudioPath);

        saveRecordings();
    }

    /**
     * Sets the activity on the shared adapter before returning it, so row actions use the caller's
     * activity.
     */
    public ListAdapter getAdapter(Activity activity){
        adapter.setActivity(activity);
        return adapter;
    }


    /**
     * Rewrites the whole list under one key. apply writes asynchronously.
     */
    public void saveRecordings(){
        Gson gson = new Gson();
        String json = gson.toJson(mRecordings);

        SharedPreferences sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putString(RECORDINGS_KEY, json)
                .apply();
    }
}
