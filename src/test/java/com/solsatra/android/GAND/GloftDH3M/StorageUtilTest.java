/*
 * Checks a file round trip through StorageUtil and its failure on a folder path, then reading
 * shared preferences, where a missing key yields an empty string.
 */
package com.solsatra.android.GAND.GloftDH3M;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilTest {
	@Test
	public void writeFileMakesItsFoldersAndReadFileReadsItBack() {
		// The save/slot1 folders do not exist yet, so writeFile must create them before writing.
		String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "save/slot1/state.txt").getPath();
		assertTrue(StorageUtil.writeFile(path, "level=3"));
		assertEquals("level=3", StorageUtil.readFile(path));
		// a folder takes no text: the write fails and says so
		assertFalse(StorageUtil.writeFile(new File(path).getParent(), "level=4"));
	}

	@Test
	public void readPreferenceGivesTheStoredValueOrEmpty() {
		Context context = RuntimeEnvironment.getApplication();
		// readPreference reads through this context, so it must be set before the call.
		StorageUtil.setContext(context);
		context.getSharedPreferences("settings", 0).edit().putString("lang", "fr").commit();
		assertEquals("fr", StorageUtil.readPreference("lang", "settings"));
		assertEquals("", StorageUtil.readPreference("sound", "settings"));
	}
}
