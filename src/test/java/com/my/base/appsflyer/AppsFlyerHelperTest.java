/*
 * Robolectric tests of the AppsFlyer wiring. After the app starts, the SDK must hold the dev key
 * and the app's guid, and only an event with a non-empty id may reach it. getAppId must return
 * null when there is no manifest meta-data, and event values must drop empty keys and null values.
 */
package com.my.base.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.appsflyer.AppsFlyerProperties;
import com.my.base.base.RuntimeContext;
import com.my.base.guid.GuidFactory;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerHelperTest {

	@Before
	public void startApp() {
		// Each test first starts the launcher activity, so the application's start-up has run.
		Robolectric.buildActivity(AppActivity.class).setup();
	}

	private static int sdkLogsWith(String text) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Counts only log lines whose tag starts with AppsFlyer_ and which contain text; other
			// log output is ignored.
			if (item.tag.startsWith("AppsFlyer_") && item.msg.contains(text)) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void initGivesTheSdkItsKeyAndTheGuidThenEventsAndTrackingReachIt() throws Exception {
		AppsFlyerProperties properties = AppsFlyerProperties.getInstance();
		// Polls up to 500 times at 10 ms, about 5 s, until the user id appears.
		for (int i = 0; i < 500 && properties.getString(AppsFlyerProperties.APP_USER_ID) == null; i++) {
			Thread.sleep(10);
		}
		assertEquals(GuidFactory.getInstance().getGuid(), properties.getString(AppsFlyerProperties.APP_USER_ID));
		assertEquals("YOUR_APPSFLYER_DEV_KEY", properties.getString(AppsFlyerProperties.AF_KEY));

		// Clears the log so the counts below cover only the two reports.
		ShadowLog.clear();
		// Empty event id: only one tracking line is expected below, so this report must not reach
		// the SDK.
		AppsFlyerHelper.instance.reportEvent(new AppsFlyerEvent().eventId("").put("level", "3"));
		AppsFlyerHelper.instance.reportEvent(new AppsFlyerEvent().eventId("level_up").put("level", "3"));
		for (int i = 0; i < 500 && sdkLogsWith("sendTrackingWithEvent: level_up") == 0; i++) {
			Thread.sleep(10);
		}
		assertEquals(1, sdkLogsWith("sendTrackingWithEvent from activity"));
		assertEquals(1, sdkLogsWith("sendTrackingWithEvent: level_up"));

		// Passes as long as startTracking returns without throwing.
		AppsFlyerHelper.instance.startTracking(RuntimeContext.sApplicationContext);
	}

	@Test
	public void appIdIsNullWhenTheManifestHasNoMetaData() throws Exception {
		Application app = RuntimeContext.sApplicationContext;
		// Removes the meta-data from the package info Robolectric serves, so getAppId finds none.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		// getAppId is private, so it is called through reflection.
		Method getAppId = AppsFlyerHelper.class.getDeclaredMethod("getAppId");
		getAppId.setAccessible(true);
		assertNull(getAppId.invoke(AppsFlyerHelper.instance));
	}

	@Test
	public void putDropsEmptyKeysAndNullValues() {
		// A raw Map compared with Map.of by equals, so only the entries count.
		Map values = new AppsFlyerEvent().put("", "a").put("k", null).put("level", "3").getEventValues();
		assertEquals(Map.of("level", "3"), values);
	}
}
