/*
 * Support screen whose buttons dial the support line, open the tutorial page in a browser, or
 * start the issue report, station request and updates screens. onCreate also shows the app's
 * version name after a localized label.
 */
package com.galsanor.support;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.R;
import com.galsanor.charge.PageViewActivity;

public class CallSupport extends Activity implements View.OnClickListener {

    private Button callSupportButton, viewTutorial, reportIssue, requestStation, viewUpdates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supprt_call);
        initViews();

        // Get version number and place in view:
        String versionName = "";
        // The version name comes from this app's own package info; if the lookup fails,
        // versionName stays empty and the label shows with no version after it.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // versionName from package info can be null, in which case the version view keeps its
        // layout text.
        if (versionName != null) {
            TextView versionNum = (TextView) findViewById(R.id.versionNumber);
            versionNum.setText(getApplicationContext().getString(R.string.supportLblVersion) + " " + versionName);
        }
    }

    public void initViews() {
        callSupportButton = (Button) findViewById(R.id.callSupportButton);
        viewTutorial = (Button) findViewById(R.id.viewTutorial);
        reportIssue = (Button) findViewById(R.id.reportIssue);
        requestStation = (Button) findViewById(R.id.requestStation);
        viewUpdates = (Button) findViewById(R.id.viewUpdates);

        callSupportButton.setOnClickListener(this);
        viewTutorial.setOnClickListener(this);
        reportIssue.setOnClickListener(this);
        requestStation.setOnClickListener(this);
        viewUpdates.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Call support number:
            case R.id.callSupportButton:
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:15555550100"));
                try {
                    startActivity(intent);
                }
                catch(Exception e) {
                    Toast.makeText(this,
                            getApplicationContext().getString(R.string.supportLblCallingNotSupported),
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Open a web page with the tutorial:
            case R.id.viewTutorial:
                // Opens the tutorial page in whichever app handles web links.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.chargenet.example/mobile-app-tutorial"));
                startActivity(browserIntent);
                break;

            // Open a new activity to report the issue:
            case R.id.reportIssue:
                Intent openReportIssue = new Intent(getApplicationContext(), ReportIssue.class);
                startActivity(openReportIssue);
                break;

            // Open a new activity where comments can be entered, and a request sent to the server:
            case R.id.requestStation:
                Intent openRequestStation = new Intent(getApplicationContext(), RequestStation.class);
                startActivity(openRequestStation);
                break;

            case R.id.viewUpdates:
                Intent openPager = new Intent(getApplicationContext(), PageViewActivity.class);
                startActivity(openPager);
                // Called right after startActivity so that the updates screen slides up while this
                // one stays still.
                overridePendingTransition(R.anim.slide_up_info, R.anim.no_change);
                break;

            default:
                break;
        }
    }
}
