/*
 * Robolectric tests of app start-up. Starting the launcher activity must fill RuntimeContext and
 * create the logs directory. A ShowAlert dialog must send the clicked button's label to the Lua
 * bridge and then release the Lua function.
 */
package org.zalvenor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.my.base.MyApplication;
import com.my.base.base.FileStorageUtils;
import com.my.base.base.RuntimeContext;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.utils.ShowAlert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startFillsRuntimeContextAndStartsFileLogging() {
		Robolectric.buildActivity(AppActivity.class).setup();

		assertTrue(RuntimeContext.sApplicationContext instanceof MyApplication);
		assertEquals("org.zalvenor.game", RuntimeContext.sPackageName);
		// The current process name must equal the package name.
		assertEquals(RuntimeContext.sPackageName, RuntimeContext.sCurProcessName);
		assertTrue(FileStorageUtils.getInstance().getDir(false, "logs").isDirectory());
	}

	@Test
	public void alertButtonSendsItsLabelToLuaThenReleases() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		ShowAlert.createAlert("Quit?", "Yes", "No", 7);
		// The dialog only shows once the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Quit?", shadowOf(dialog).getMessage());
		assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// The launcher icon resource must load with an intrinsic width of 48.
		assertEquals(48, activity.getDrawable(R.mipmap.ic_launcher).getIntrinsicWidth());

		ShadowLog.clear();
		// Clicks the negative button, so "No" is sent together with the id 7 passed to
		// createAlert.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> bridgeCalls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
			bridgeCalls.add(item.msg);
		}
		// Order matters: the label is delivered before the function is released.
		assertEquals(List.of("callLuaFunctionWithString 7 No", "releaseLuaFunction 7"), bridgeCalls);
	}
}
