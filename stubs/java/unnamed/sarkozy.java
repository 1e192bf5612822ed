// Stand-in for an outside helper (unnamed.sarkozy) that MainActivity calls first; it does nothing here.
package unnamed;

import android.content.Context;

public class sarkozy {
	public static void toast(Context context) {
	}
}
