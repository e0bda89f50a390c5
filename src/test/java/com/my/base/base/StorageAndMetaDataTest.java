/*
 * Robolectric tests of FileStorageUtils and AppMetaDataUtil. They check which directory getDir
 * picks for internal, mounted external and removed storage. They check how mount and removal
 * broadcasts change the availability flags only while watching. They also check how the channel
 * comes from an APK's market mark, with "official" as the fallback.
 */
package com.my.base.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.mcxiaoke.packer.helper.PackerNg;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StorageAndMetaDataTest {

	@Rule
	public TemporaryFolder mTemp = new TemporaryFolder();

	private Application mApp;
	private final FileStorageUtils mStorage = FileStorageUtils.getInstance();

	@Before
	public void startApp() {
		mApp = Robolectric.buildActivity(AppActivity.class).setup().get().getApplication();
	}

	/**
	 * Sets the shadowed state, then has the utility read it again, since the utility keeps its own
	 * copy.
	 */
	private void setStorageState(String state) {
		ShadowEnvironment.setExternalStorageState(state);
		mStorage.updateExternalStorageState();
	}

	@Test
	public void getDirPicksFilesExternalOrCacheDir() {
		// true picks a subdirectory of getFilesDir, whatever the storage state.
		assertEquals(new File(mApp.getFilesDir(), "a"), mStorage.getDir(true, "a"));

		setStorageState(Environment.MEDIA_MOUNTED);
		File external = mStorage.getDirAndCreate(false, "b");
		// Mounted external storage gives a package-named directory under the external root with
		// the subdirectory inside, and getDirAndCreate creates it on disk.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "org.zalvenor.game/b"), external);
		assertTrue(external.isDirectory());

		setStorageState(Environment.MEDIA_REMOVED);
		// With the state removed and the volume removable, external storage can't be used, so
		// getDir falls back to the cache directory.
		ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
		assertEquals(new File(mApp.getCacheDir(), "b"), mStorage.getDir(false, "b"));
	}

	private void broadcast(String state, String action) {
		ShadowEnvironment.setExternalStorageState(state);
		mApp.sendBroadcast(new Intent(action, Uri.parse("file:///sdcard")));
		// The broadcast is delivered only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mountAndRemovalBroadcastsUpdateTheFlagsUntilWatchingStops() {
		mStorage.startWatchingExternalStorage();
		broadcast(Environment.MEDIA_REMOVED, Intent.ACTION_MEDIA_REMOVED);
		assertFalse(mStorage.isExternalStorageAvailable());
		broadcast(Environment.MEDIA_MOUNTED, Intent.ACTION_MEDIA_MOUNTED);
		assertTrue(mStorage.isExternalStorageAvailable());
		assertTrue(mStorage.isExternalStorageWriteable());

		mStorage.stopWatchingExternalStorage();
		for (ShadowApplication.Wrapper wrapper : shadowOf(mApp).getRegisteredReceivers()) {
			// After stopping, the utility's receiver must no longer be registered.
			assertTrue(wrapper.broadcastReceiver != mStorage.mExternalStorageReceiver);
		}
	}

	/**
	 * Builds a minimal zip holding only a manifest entry and adds a market mark through PackerNg
	 * when market isn't null.
	 */
	private File apk(String market) throws Exception {
		File apk = mTemp.newFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		}
		if (market != null) {
			PackerNg.Helper.writeMarket(apk, market);
		}
		return apk;
	}

	@Test
	public void channelIsTheApksMarketOrOfficialAndBuildVersionComesFromTheManifest() throws Exception {
		// The test manifest gives build version 1.
		assertEquals(1, AppMetaDataUtil.getSvnBuildVersion(mApp));

		File marked = apk("googleplay");
		mApp.getApplicationInfo().sourceDir = marked.getPath();
		// A debuggable build ignores the mark and reports official.
		RuntimeContext.sIsDebuggable = true;
		assertEquals("official", AppMetaDataUtil.getChannelID(mApp));
		RuntimeContext.sIsDebuggable = false;
		// A null context also gives official.
		assertEquals("official", AppMetaDataUtil.getChannelID(null));

		mApp.getApplicationInfo().sourceDir = apk(null).getPath();
		// An APK without a mark gives official.
		assertEquals("official", AppMetaDataUtil.getChannelID(mApp));
		mApp.getApplicationInfo().sourceDir = marked.getPath();
		// Only a marked APK in a non-debuggable build yields its market.
		assertEquals("googleplay", AppMetaDataUtil.getChannelID(mApp));
	}
}
