/*
 * Acts as a pass-through screen that makes sure the permissions named in its launch intent are
 * granted, then starts a wrapped activity or service intent or reports RESULT_OK to its caller.
 * The static builders pack a permission array and an optional target intent into extras, which
 * onCreate reads back. The overlay settings action string is treated as a pseudo-permission: it is
 * obtained through the system overlay settings screen, whose result arrives in onActivityResult.
 * Runtime permissions are then requested, and onRequestPermissionsResult re-checks the whole
 * requested list before finishing.
 */
package com.cyletor.screenrecording;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.cyletor.screenrecording.utilities.Logg;
import com.cyletor.screenrecording.utilities.Toasts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class GetPermissionsActivity extends AppCompatActivity {

    /**
     * Request code for MainActivity's startActivityForResult of this activity;
     * GetPermissionsActivity never checks it itself.
     */
    public static final int REQUEST_CODE_GET_PERMISSIONS = 1033;
    /**
     * Request code for the overlay settings screen, matched in onActivityResult.
     */
    public static final int REQUEST_CODE_OVERLAY_PERMISSION = 1034;
    /**
     * Request code for the runtime permission dialog, widened from byte to int and matched in
     * onRequestPermissionsResult.
     */
    public static byte REQUEST_CODE_PERMISSIONS = 100;

    /**
     * Extra keys shared by the static builders and the getters below; the activity and service
     * keys are mutually exclusive in practice because each builder sets only one.
     */
    public static String extraPermissionsKey  = "com.cyletor.screenrecording.GetPermissionsActivity.EXTRA_PERMISSIONS";
    public static String extraServiceIntentKey  = "com.cyletor.screenrecording.GetPermissionsActivity.EXTRA_SERVICE_INTENT";
    public static String extraActivityIntentKey  = "com.cyletor.screenrecording.GetPermissionsActivity.EXTRA_ACTIVITY_INTENT";

    /**
     * Once every permission holds, the wrapped intent is started with startActivity, not returned
     * to the caller.
     */
    public static Intent getActivityLaunchIntent(Context context, Intent intent, String... permissionsNecessary){
        Intent permissionsIntent = new Intent(context, GetPermissionsActivity.class);
        permissionsIntent.putExtra(extraPermissionsKey, permissionsNecessary);
        permissionsIntent.putExtra(extraActivityIntentKey, intent);

        return permissionsIntent;
    }

    /**
     * With no target intent, success is reported only as setResult(RESULT_OK), so the caller must
     * start this for a result.
     */
    public static Intent getIntent(Context context, String... permissionsNecessary){
        Intent permissionsIntent = new Intent(context, GetPermissionsActivity.class);
        permissionsIntent.putExtra(extraPermissionsKey, permissionsNecessary);

        return permissionsIntent;
    }

    public static Intent getServiceLaunchIntent(Context context, Intent intent, String... permissionsNecessary){
        Intent permissionsIntent = new Intent(context, GetPermissionsActivity.class);
        permissionsIntent.putExtra(extraPermissionsKey, permissionsNecessary);
        permissionsIntent.putExtra(extraServiceIntentKey, intent);

        return permissionsIntent;
    }

    /**
     * Any string other than the overlay action is passed to checkSelfPermission as a manifest
     * permission name.
     */
    public static boolean hasPermission(Context context, String permission) {
        // The overlay "permission" is granted through a settings screen, not a runtime request
        if (TextUtils.equals(permission, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            return canDrawOverlays(context);
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        return hasPermissions(context, Arrays.asList(permissions));
    }

    /**
     * Returns at the first missing entry and logs it; an empty list yields true.
     */
    public static boolean hasPermissions(Context context, List<String> permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                Logg.d("don't have permission %s", permission);
                return false;
            }
        }

        return true;
    }

    /**
     * Below API 23 there is no overlay grant to check, so overlays count as allowed.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        } else {
            return true;
        }
    }

    public final String[] toStringArray(Collection<String> permissions) {
        return FluentIterable.from(permissions).toArray(String.class);
    }

    /**
     * Keeps the order of the requested list; the list is empty when everything is already granted.
     */
    public final List<String> getMissingPermissions() {
        return FluentIterable.from(getRequestedPermissions()).filter(new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return !hasPermission(GetPermissionsActivity.this, input);
            }
        }).toList();
    }

    /**
     * Builds a new list on every call; without the permissions extra it is empty, which makes
     * every check pass.
     */
    public final List<String> getRequestedPermissions() {

        List<String> permissions = new ArrayList<>();
        if(getIntent().hasExtra(extraPermissionsKey)) {
            for (String string : getIntent().getStringArrayExtra(extraPermissionsKey)) {
                permissions.add(string);
            }
        }

        return permissions;
    }

    /**
     * An activity target takes precedence over a service target; the RESULT_OK fallback only
     * reaches the caller because every caller finishes right after.
     */
    public final void startTargetIntent() {
        if(getIntent().hasExtra(extraActivityIntentKey)){
            startActivity(getIntent().getParcelableExtra(extraActivityIntentKey));
        }
        else if(getIntent().hasExtra(extraServiceIntentKey)){
            startService(getIntent().getParcelableExtra(extraServiceIntentKey));
        }
        else{
            setResult(RESULT_OK);
        }
    }

    /**
     * The whole requested list goes to the system, already granted entries and the overlay action
     * string included.
     */
    public final void requestMissingPermissions() {
        ActivityCompat.requestPermissions(this, toStringArray(getRequestedPermissions()), REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the overlay settings result is handled here; other request codes are ignored.
        if (requestCode == REQUEST_CODE_OVERLAY_PERMISSION) {
            if (canDrawOverlays(this)) {
                // Overlay may have been the only missing item, so the full list is re-checked
                // before skipping the runtime dialog.
                if(hasPermissions(GetPermissionsActivity.this, getRequestedPermissions())){
                    startTargetIntent();
                    finish();
                }
                else {
                    requestMissingPermissions();
                }
            } else {
                Toasts.showToast(R.string.failed_to_get_required_permissions);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        List<String> permissions = getMissingPermissions();

        // The overlay has to be granted through its own settings screen, so it is handled before
        // any runtime request; the package URI opens this app's entry.
        if ((!canDrawOverlays(this)) && permissions.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)){
            startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQUEST_CODE_OVERLAY_PERMISSION);
        }
        else if (hasPermissions(GetPermissionsActivity.this, permissions)){
            startTargetIntent();
            finish();
        }
        else{
            requestMissingPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // Re-checks the requested list instead of reading grantResults, so any entry still
            // missing causes the failure toast.
            if (hasPermissions(GetPermissionsActivity.this, getRequestedPermissions())){
                startTargetIntent();
            } else {
                Toast.makeText(GetPermissionsActivity.this, R.string.failed_to_get_required_permissions, Toast.LENGTH_LONG).show();
            }

            // Finishes whether or not the permissions were granted.
            finish();
        }
    }
}
