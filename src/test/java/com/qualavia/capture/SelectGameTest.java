package com.qualavia.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.qualavia.host.HostRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.CaptureHelper;

@RunWith(RobolectricTestRunner.class)
public class SelectGameTest {
    @Test
    public void picksTheKnownGameAndCanShowEveryApp() throws Exception {
        HostRuntime host = new HostRuntime();
        HostRuntime.installApp("com.example.notes", "Notes", 10123);
        HostRuntime.installApp("com.manjuu.promilia", "蓝色星原", 10124);

        HostRuntime.Result result = host.call("selectGame", null);
        AlertDialog filtered = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, filtered.getListView().getAdapter().getCount());
        filtered.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.step();
        AlertDialog all = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, all.getListView().getAdapter().getCount());
        shadowOf(all).clickOnItem(1);
        host.await(result);

        assertNotNull(result.value);
        assertEquals("com.manjuu.promilia", result.value.getString("package"));
        assertEquals(10124, result.value.getInt("uid"));
        assertEquals("com.manjuu.promilia", CaptureHelper.getSelectedPackage(host.activity));
    }

    @Test
    public void aStartForAGameWhoseUidChangedIsRefused() throws Exception {
        HostRuntime host = new HostRuntime();
        HostRuntime.installApp("com.manjuu.promilia", "蓝色星原", 10124);
        host.activity.getSharedPreferences("capture-game", 0).edit().putString("package", "com.manjuu.promilia").commit();
        HostRuntime.Result result = host.call("startCapture",
                new app.tauri.plugin.JSObject().put("uid", 10125).put("savedPath", ""));
        assertEquals("所选游戏无法开始采集", result.error);
        assertEquals(0, org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getAllStartedServices().size());
    }

    @Test
    public void anEmptyListCanOnlyBeCancelled() throws Exception {
        HostRuntime host = new HostRuntime();
        HostRuntime.Result result = host.call("selectGame", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, dialog.getListView().getAdapter().getCount());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.await(result);
        assertEquals("未选择游戏", result.error);
    }
}
