// Host stand-in, not the app's: Robolectric's StatFs reports 0 free bytes for a path nobody registered,
// so Start would always see a full device. This gives the app's files directory free space as a device has.
package host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public final class StorageHost {
	public static void install() {
		// These counts stay fixed whatever the app writes.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 18, 1 << 18, 1 << 18);
	}
}
