/*
 * Shows an android.preference hierarchy inside a support-library Fragment and drives its
 * PreferenceManager through PreferenceManagerCompat helpers. onCreate creates the manager and
 * links it to this fragment, so preferences can be added only after that call. setPreferenceScreen
 * marks a screen as set and, once the activity exists, queues a bind message on the handler; if
 * the screen was set earlier, onActivityCreated binds it directly instead. Binding attaches the
 * screen to the ListView with id android.R.id.list, which is looked up lazily in the inflated
 * layout. Lifecycle callbacks forward activity results, stop and destroy to the manager, and the
 * hierarchy state is saved and restored under one bundle key.
 */
package com.cyletor.screenrecording.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class PreferenceFragment extends Fragment implements PreferenceManagerCompat.PreferenceFragmentHolder {

    /**
     * The host activity implements this to handle preference clicks. onPreferenceTreeClick
     * forwards to it when present.
     */
    public interface OnPreferenceStartFragmentCallback {
        boolean onPreferenceStartFragment(PreferenceFragment caller,
                                                 Preference pref);
    }

    /**
     * Set in onCreate and null before then. checkPreferenceManager throws on null, and
     * findPreference returns null.
     */
    public PreferenceManager preferenceManager;

    /**
     * Found lazily by ensureListView and cleared in onDestroyView, so a recreated view gets a
     * fresh lookup.
     */
    public ListView listView;

    /**
     * Together with activityCreated, this decides whether a screen binds in onActivityCreated or
     * through a queued bind message.
     */
    public boolean preferenceScreenSet;
    public boolean activityCreated;

    /**
     * Binding goes through a message on this handler, so several screen changes in a row are
     * merged into one bind by scheduleBind.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_BIND_PREFERENCES:
                    bindPreferenceScreen();
                    break;
            }
        }
    };

    private final static int MSG_BIND_PREFERENCES = 1;
    /**
     * Posted once the list is found, so the focus request runs after the current message finishes.
     */
    public final Runnable focusRunnable = new Runnable(){

        @Override
        public void run() {
            listView.focusableViewAvailable(listView);
        }};

    /**
     * Always returns false, so key events continue to the list's own handling.
     */
    public View.OnKeyListener keyListener = new View.OnKeyListener(){

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Object selectedItem = listView.getSelectedItem();
            if (selectedItem instanceof Preference) {
                listView.getSelectedView();
            }

            return false;
        }
    };

    public PreferenceFragment(){

    }

    /**
     * Attaches the root screen, if any, to the list. On API 10 and older, it also installs an item
     * click handler that dispatches clicks to preferences.
     */
    public final void bindPreferenceScreen() {
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.bind(getListView());
        }

        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {

                    if (parent instanceof ListView) {
                        // Header rows shift adapter positions. For example, with one header a
                        // click at position 3 maps to item 2.
                        position -= ((ListView) parent).getHeaderViewsCount();
                    }
                    Object item = preferenceScreen.getRootAdapter().getItem(position);
                    if (!(item instanceof Preference)) {
                        return;
                    }

                    final Preference preference = (Preference) item;
                    try {
                        // The two-argument performClick is reached by reflection with access
                        // forced. If it cannot be found or it throws, the click is silently
                        // dropped.
                        Method method = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
                        method.setAccessible(true);
                        method.invoke(preference, preferenceScreen);
                    } catch (InvocationTargetException e) {
                        ;
                    } catch (IllegalAccessException e) {
                        ;
                    } catch (NoSuchMethodException e) {
                        ;
                    }
                }
            });
        }

    }

    /**
     * Both add methods require onCreate to have run. They inflate into the current screen, passed
     * as the existing root, and hand the result to setPreferenceScreen.
     */
    public void addPreferencesFromIntent(Intent intent) {
        checkPreferenceManager();
        setPreferenceScreen(PreferenceManagerCompat.inflateFromIntent(
                preferenceManager, intent,
                getPreferenceScreen()));
    }

    public void addPreferencesFromResource(int preferencesResId) {
        checkPreferenceManager();

        setPreferenceScreen(PreferenceManagerCompat.inflateFromResource(preferenceManager,getActivity(),
                preferencesResId, getPreferenceScreen()));
    }

    /**
     * Looks up the {@link ListView} in the content view and attaches the key
     * listener and focus handling to it.
     */
    public final void ensureListView() {
        // The cached list returns early, so the key listener and focus post are applied once per
        // view.
        if (listView != null) {
            return;
        }

        View root = getView();
        if (root == null) {
            // Calling getListView before the view exists fails here.
            throw new IllegalStateException("Content view not yet created");
        }

        View rawListView = root.findViewById(android.R.id.list);
        // A missing view also fails this check, since instanceof is false for null.
        if (!(rawListView instanceof ListView)) {
            throw new RuntimeException(
                    "Content has view with id attribute 'android.R.id.list' that is not a ListView class");
        }

        listView = (ListView) rawListView;

        if (listView == null) {
            throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
        }

        listView.setOnKeyListener(keyListener);

        handler.post(focusRunnable);
    }

    public final void scheduleBind() {
        // A bind already queued covers this request, so bursts of screen changes bind once.
        if (handler.hasMessages(MSG_BIND_PREFERENCES)) {
            return;
        }

        handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
    }

    public final void checkPreferenceManager() {
        if (preferenceManager == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
    }

    public Preference findPreference(CharSequence key) {
        if (preferenceManager == null) {
            return null;
        }
        return preferenceManager.findPreference(key);
    }

    public ListView getListView() {
        ensureListView();
        return listView;
    }

    /**
     * Returns the {@link PreferenceManager} used by this fragment.
     *
     * @return The {@link PreferenceManager}.
     */
    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    /**
     * Returns the root of the preference hierarchy that this fragment is
     * showing.
     *
     * @return The {@link PreferenceScreen} that is the root of the preference
     * hierarchy.
     */
    public PreferenceScreen getPreferenceScreen() {
        return PreferenceManagerCompat.getPreferenceScreen(preferenceManager);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A screen set before the activity existed was not scheduled, so it is bound here
        // directly.
        if (preferenceScreenSet) {
            bindPreferenceScreen();
        }

        activityCreated = true;

        // Restores the item state that onSaveInstanceState wrote under "android:preferences".
        if (savedInstanceState != null) {
            Bundle container = savedInstanceState
                    .getBundle("android:preferences");
            if (container != null) {
                final PreferenceScreen preferenceScreen = getPreferenceScreen();
                if (preferenceScreen != null) {
                    preferenceScreen.restoreHierarchyState(container);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PreferenceManagerCompat.dispatchActivityResult(
                preferenceManager, requestCode,
                resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything that needs the manager, such as adding preferences or forwarding lifecycle
        // events, depends on this call having run.
        preferenceManager = PreferenceManagerCompat.newInstance(getActivity(), 100);
        PreferenceManagerCompat.setFragment(
                preferenceManager, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout must contain a ListView with id android.R.id.list, or ensureListView throws.
        return inflater.inflate(com.cyletor.screenrecording.R.layout.preference_list_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManagerCompat.dispatchActivityDestroy(
                preferenceManager);
    }

    @Override
    public void onDestroyView() {
        // Dropping the list and pending focus and bind work keeps queued messages from touching a
        // destroyed view.
        listView = null;
        handler.removeCallbacks(focusRunnable);
        handler.removeMessages(MSG_BIND_PREFERENCES);
        super.onDestroyView();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // When the host activity does not implement the callback, returning false leaves the click
        // to default handling.
        if (getActivity() instanceof OnPreferenceStartFragmentCallback) {
            return ((OnPreferenceStartFragmentCallback) getActivity())
                    .onPreferenceStartFragment(this, preference);
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            Bundle container = new Bundle();
            preferenceScreen.saveHierarchyState(container);
            outState.putBundle("android:preferences", container);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The click listener is attached only between onStart and onStop and is removed again in
        // onStop.
        PreferenceManagerCompat.setOnPreferenceTreeClickListener(
                preferenceManager, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceManagerCompat.dispatchActivityStop(
                preferenceManager);
        PreferenceManagerCompat.setOnPreferenceTreeClickListener(
                preferenceManager, null);
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        // The set flag changes only when setPreferences returns true and the screen is non-null.
        // Before activity creation, binding waits for onActivityCreated.
        if (PreferenceManagerCompat.setPreferences(
                        preferenceManager, screen)
                && screen != null) {
            preferenceScreenSet = true;
            if (activityCreated) {
                scheduleBind();
            }
        }
    }

}
