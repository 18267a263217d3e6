// Stand-in for the ZBar scanner activity (ZBarScanner Android library + native zbar), written for this
// project because the real one needs a camera and native libraries on a device host, which these
// machines lack. It shows the camera_overlay layout; whoever plays the device hands back what was
// scanned through onScanned (RESULT_OK with the "SCAN_RESULT" extra). Back gives RESULT_CANCELED.
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ZBarScannerActivity extends Activity {

    public static final String SCAN_RESULT = "SCAN_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_overlay);
    }

    /** The text a scan read: returned to the caller, and the scanner closes. */
    public void onScanned(String text) {
        setResult(RESULT_OK, new Intent().putExtra(SCAN_RESULT, text));
        finish();
    }
}
