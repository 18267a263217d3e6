package com.galsanor.support;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galsanor.R;
import com.galsanor.host.Host;

import org.json.JSONObject;
import org.junit.Test;

public class SupportTest extends IssueTest {

    @Test
    public void reportIssue() throws Exception {
        CallSupport support = start(CallSupport.class);
        click(support, R.id.reportIssue);
        ReportIssue report = Host.nextStarted(support);
        type(report, R.id.inputQRCode, "GN-1004");
        type(report, R.id.inputIssue, "Cable is broken");
        int before = table("issueReports").length();
        click(report, R.id.btnSubmitIssue);
        assertTrue(Host.idleUntil(report::isFinishing, 10000));
        assertEquals(before + 1, table("issueReports").length());
        JSONObject saved = last("issueReports");
        assertEquals("GN-1004", saved.getString("qrCode"));
        assertEquals("Cable is broken", saved.getString("description"));
    }
}
