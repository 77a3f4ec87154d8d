/*
 * Chooses a permission list by API level and asks for it on creation when any checked permission
 * is missing. The result callback asks again when a key group comes back denied. onCreate fills
 * the permissions field before requesting, and onRequestPermissionsResult reads grantResults by
 * position, so both depend on that array's order. Repeat requests go through
 * PermissionRequests.requestDeniedPermissionsAgain with the same request code, so their answers
 * reach this same callback.
 */
package com.torlelia.ble.sensors;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torlelia.nova_iassist.R;

import util.PermissionRequests;

/**
 * Requests the permission set for the running API level. It asks again when the key permissions
 * come back denied, unless they are denied for good. The close button only finishes the activity.
 */
public class StandAlone extends Activity {

    /**
     * Results carrying any other code are ignored.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 4;

    Button closeButton;
    /**
     * Order matters: the result callback reads grantResults[0] to [5] as positions in this array.
     * The callback's own permissions parameter shadows this field.
     */
    private String[] permissions;

    /**
     * Target of the close button's lambda. Finishing removes this activity from the back stack.
     */
    private void closeScreen(View view) {
        StandAlone.this.finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stand_alone);

        // API 33 and up asks for media images and audio in place of external storage. API 31 and
        // 32 add the runtime Bluetooth connect and scan permissions. Below 31 the list has five
        // entries and no Bluetooth ones. The trailing commas are legal in Java array initializers.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.READ_PHONE_STATE,

            };
        }else  if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.S){
            permissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.READ_PHONE_STATE,

            };
        }else {
            permissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,

            };
        }
        // Each check returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the sum is 0
        // only when all seven are granted. With two missing the sum is -2, and the request goes
        // out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(StandAlone.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    + ContextCompat.checkSelfPermission(StandAlone.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    + ContextCompat.checkSelfPermission(StandAlone.this,Manifest.permission.READ_MEDIA_IMAGES)
                    + ContextCompat.checkSelfPermission(StandAlone.this,Manifest.permission.READ_MEDIA_AUDIO)
                    + ContextCompat.checkSelfPermission(StandAlone.this,Manifest.permission.BLUETOOTH_CONNECT)
                    + ContextCompat.checkSelfPermission(StandAlone.this,Manifest.permission.READ_PHONE_STATE)
                    + ContextCompat.checkSelfPermission(StandAlone.this,Manifest.permission.BLUETOOTH_SCAN)  != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is false before the first request and after
                // a permanent denial, and true after a plain denial. Both branches make the same
                // request, so the result of this test does not change what is asked.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(StandAlone.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(StandAlone.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(StandAlone.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(StandAlone.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(StandAlone.this, Manifest.permission.BLUETOOTH_CONNECT)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(StandAlone.this, Manifest.permission.BLUETOOTH_SCAN)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(StandAlone.this, Manifest.permission.READ_PHONE_STATE)
                ) {
                    ActivityCompat.requestPermissions(StandAlone.this, permissions, PERMISSIONS_REQUEST_CODE);
                } else {
                    ActivityCompat.requestPermissions(StandAlone.this, permissions, PERMISSIONS_REQUEST_CODE);
                }
            }
        }else {
            // Below API 33, the Bluetooth checks count on 31 and 32. Below 31 they add 0, so
            // location, storage and phone state alone decide whether to ask.
            if (ContextCompat.checkSelfPermission(StandAlone.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    + ContextCompat.checkSelfPermission(StandAlone.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    + ContextCompat.checkSelfPermission(StandAlone.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    + ContextCompat.checkSelfPermission(StandAlone.this,Manifest.permission.READ_EXTERNAL_STORAGE)
                    + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? ContextCompat.checkSelfPermission(StandAlone.this,Manifest.permission.BLUETOOTH_CONNECT) : 0)
                    + ContextCompat.checkSelfPermission(StandAlone.this,Manifest.permission.READ_PHONE_STATE)
                    + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? ContextCompat.checkSelfPermission(StandAlone.this,Manifest.permission.BLUETOOTH_SCAN) : 0)  != PackageManager.PERMISSION_GRANTED) {
                // As in the API 33 path, either branch sends the full list with the same code.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(StandAlone.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(StandAlone.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(StandAlone.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(StandAlone.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(StandAlone.this, Manifest.permission.BLUETOOTH_CONNECT)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(StandAlone.this, Manifest.permission.BLUETOOTH_SCAN)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(StandAlone.this, Manifest.permission.READ_PHONE_STATE)
                ) {
                    ActivityCompat.requestPermissions(StandAlone.this, permissions, PERMISSIONS_REQUEST_CODE);
                } else {
                    ActivityCompat.requestPermissions(StandAlone.this, permissions, PERMISSIONS_REQUEST_CODE);
                }
            }

        }

        // requestPermissions does not block, so the button is wired while the permission dialog
        // may still be pending.
        closeButton = (Button)findViewById(R.id.close);
        closeButton.setOnClickListener(view -> closeScreen(view));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // An empty grantResults means the request was interrupted, for example by the dialog
            // being dismissed, and nothing happens then.
            if (grantResults.length > 0) {
                // Each flag below is true when that permission was denied
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Indices follow the API 33 list: 0 coarse, 1 fine, 2 images, 3 audio, 4
                    // connect, 5 scan. Index 6, phone state, is not read.
                    boolean coarseLocationDenied = grantResults[0] == PackageManager.PERMISSION_DENIED;
                    boolean fineLocationDenied = grantResults[1] == PackageManager.PERMISSION_DENIED;
                    boolean mediaImagesDenied = grantResults[2] == PackageManager.PERMISSION_DENIED ;
                    boolean mediaAudioDenied = grantResults[3] == PackageManager.PERMISSION_DENIED;
                    boolean bluetoothConnectDenied = grantResults[4] == PackageManager.PERMISSION_DENIED;
                    boolean bluetoothScanDenied = grantResults[5] == PackageManager.PERMISSION_DENIED;
                    // The second clause holds whenever the first does, so this fires exactly when
                    // coarse location, fine location and media images are all denied. For example,
                    // with only audio and Bluetooth denied there is no repeat request.
                    if ((coarseLocationDenied && fineLocationDenied && mediaImagesDenied && mediaAudioDenied && bluetoothConnectDenied && bluetoothScanDenied)
                            || (coarseLocationDenied && fineLocationDenied && mediaImagesDenied)) {
                        // The callback's permissions array, the full requested list, is handed
                        // over for the repeat request.
                        Toast.makeText(StandAlone.this,getResources().getString(R.string.please_give_all_the_permission),Toast.LENGTH_SHORT).show();
                        PermissionRequests.requestDeniedPermissionsAgain(StandAlone.this, permissions, PERMISSIONS_REQUEST_CODE);
                    }

                } else{
                    // Below 33, indices 0 to 3 are location and storage in both remaining lists.
                    boolean coarseLocationDenied = grantResults[0] == PackageManager.PERMISSION_DENIED;
                    boolean fineLocationDenied = grantResults[1] == PackageManager.PERMISSION_DENIED;
                    boolean writeStorageDenied = grantResults[2] == PackageManager.PERMISSION_DENIED ;
                    boolean readStorageDenied = grantResults[3] == PackageManager.PERMISSION_DENIED;
                    // On 31 and 32, indices 4 and 5 are Bluetooth connect and scan. Below 31 the
                    // array has five results and index 4 is phone state, which is not read.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        boolean bluetoothConnectDenied = grantResults[4] == PackageManager.PERMISSION_DENIED;
                        boolean bluetoothScanDenied = grantResults[5] == PackageManager.PERMISSION_DENIED;
                        // All six must be denied. If even one is granted, say fine location, no
                        // toast appears and nothing is asked again.
                        if (coarseLocationDenied && fineLocationDenied && writeStorageDenied && readStorageDenied && bluetoothConnectDenied && bluetoothScanDenied) {
                            Toast.makeText(StandAlone.this,getResources().getString(R.string.please_give_all_the_permission),Toast.LENGTH_SHORT).show();
                            PermissionRequests.requestDeniedPermissionsAgain(StandAlone.this, permissions, PERMISSIONS_REQUEST_CODE);
                        }

                    }else{
                        // Before 31, the four location and storage results alone decide. All four
                        // denied triggers the toast and the repeat request.
                        if (coarseLocationDenied && fineLocationDenied && writeStorageDenied && readStorageDenied) {
                            Toast.makeText(StandAlone.this,getResources().getString(R.string.please_give_all_the_permission),Toast.LENGTH_SHORT).show();
                            PermissionRequests.requestDeniedPermissionsAgain(StandAlone.this, permissions, PERMISSIONS_REQUEST_CODE);
                        }
                    }

                }
            }
        }

    }
}
