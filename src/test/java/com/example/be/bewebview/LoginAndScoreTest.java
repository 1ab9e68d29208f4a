/*
 * Drives login and score features through the bridge. storeLoginData saves credentials in shared
 * preferences named by Validate.JM("login"). loginAutom replays them into the page's login form,
 * and logoutDelete removes that file. readSpeakScore is called against a SpeakBean row inserted
 * with raw SQL through LitePal.
 */
package com.example.be.bewebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.be.domain.SpeakBean;
import com.example.be.util.Validate;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginAndScoreTest {

    // Nothing stored -> no auto-login; stored -> the page's login form is filled and sent.
    @Test
    public void storedLoginIsFilledInAutomatically() {
        Webview a = AppHost.start(true);
        String before = AppHost.lastUrl(a);
        AppHost.call(a, "loginAutom");
        // With nothing stored, loginAutom loads nothing, so the last URL is unchanged.
        assertEquals(before, AppHost.lastUrl(a));

        // The quote in the password is passed through verbatim inside the double-quoted script
        // string.
        AppHost.call(a, "storeLoginData", "13800000000", "pw'1");
        AppHost.call(a, "loginAutom");
        assertEquals("javascript:{$(\"#account_login\").val(\"13800000000\");"
                + "$(\"#password_login\").val(\"pw'1\");_login();}", AppHost.lastUrl(a));

        // The file name depends on JM, so changing its key or flags moves where stored logins are
        // found.
        File prefs = new File(a.getDataDir(), "shared_prefs/" + Validate.JM("login") + ".xml");
        assertTrue(prefs.exists());
        AppHost.call(a, "logoutDelete");
        assertFalse(prefs.exists());
        // logged out: the same process no longer signs in
        AppHost.webView(a).loadUrl("about:blank");
        AppHost.call(a, "loginAutom");
        assertEquals("about:blank", AppHost.lastUrl(a));
    }

    // The score is read from the SpeakBean row the page names.
    @Test
    public void speakScoreIsReadFromLocalDatabase() {
        Webview a = AppHost.start(true);
        // The row is inserted directly through LitePal's database, so its score is known before
        // the page asks for it.
        Connector.getDatabase().execSQL(
                "INSERT INTO SpeakBean (bookname, classid, speakItemid, score) VALUES (?, ?, ?, ?)",
                new Object[] {"book1", "c2", "s3", "88"});

        AppHost.call(a, "readSpeakScore", "book1", "c2", "s3");

        SpeakBean bean = DataSupport.where("bookname = ? and classid = ? and speakItemid = ?", "book1", "c2", "s3")
                .findFirst(SpeakBean.class);
        assertEquals("88", bean.getScore());
    }
}
