/*
 * Robolectric tests of the guid. GuidFactory must hand out one UUID string that stays the same and
 * that a fresh GuidImpl reads back. GuidImpl's init task must keep a guid that getGuid has already
 * made and saved, rather than making another.
 */
package com.my.base.guid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.my.base.base.SharedPreferencesUtils;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GuidTest {

	@Before
	public void startApp() {
		Robolectric.buildActivity(AppActivity.class).setup();
	}

	@Test
	public void guidIsOneStoredUuid() {
		String guid = GuidFactory.getInstance().getGuid();
		// Parsing and printing again leaves the guid unchanged, so it is in UUID's standard string
		// form.
		assertEquals(guid, UUID.fromString(guid).toString());
		assertEquals(guid, GuidFactory.getInstance().getGuid());
		// A fresh GuidImpl reads the same stored value.
		assertEquals(guid, new GuidImpl().getGuid());
	}

	@Test
	public void initTaskKeepsTheGuidThatGetGuidHandedOut() throws Exception {
		SharedPreferences prefs = SharedPreferencesUtils.getDefaultPrf();
		String stored = prefs.getString("mykeyguid", "");
		// Removing the stored key forces a fresh guid; the finally block puts the old value back.
		prefs.edit().remove("mykeyguid").commit();
		try {
			// one save from getGuid, one from the init task
			final CountDownLatch saves = new CountDownLatch(2);
			GuidImpl guidImpl = new GuidImpl() {
				@Override
				protected void saveUUIDToPref(String guid) {
					super.saveUUIDToPref(guid);
					saves.countDown();
				}
			};
			String first;
			// the init task waits for this lock, so getGuid makes the guid first
			synchronized (guidImpl) {
				guidImpl.init();
				first = guidImpl.getGuid();
			}
			// Waits for both saves, so the init task has finished before the guid is compared.
			assertTrue(saves.await(5, TimeUnit.SECONDS));
			assertEquals(first, guidImpl.getGuid());
			assertEquals(first, prefs.getString("mykeyguid", ""));
		} finally {
			prefs.edit().putString("mykeyguid", stored).commit();
		}
	}
}
