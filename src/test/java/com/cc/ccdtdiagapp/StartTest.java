/*
 * Checks a first launch: host.startApp() returns the front screen, after which the files directory
 * must hold five working folders and the bundled dongle package, and the screen must be
 * ConnectActivity with its list visible and refresh enabled.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.cc.ccdtdiagapp.ui.ConnectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import standin.NewProcessRunner;

import java.io.File;

import standin.AndroidHost;

@RunWith(NewProcessRunner.class)
public class StartTest {

    @Test
    public void firstStartSetsUpFilesAndOpensTheConnectScreen() {
        AndroidHost host = new AndroidHost();
        Activity screen = host.startApp();

        File files = host.app.getFilesDir();
        // Nested paths such as bin/download must exist as directories themselves, not only their
        // parents.
        for (String folder : new String[]{"bin/download", "graph/log", "subscribe", "upgrade", "faultData"}) {
            assertTrue(folder, new File(files, folder).isDirectory());
        }
        assertTrue(new File(files, "bin/download/Ccdt_1.8.17.zip").isFile());
        assertEquals(ConnectActivity.class, screen.getClass());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list).getVisibility());
        assertTrue(screen.findViewById(R.id.detail_refresh_btn).isEnabled());
    }
}
