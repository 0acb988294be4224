/*
 * Collects three view resource ids as constants, assigned once in a static initializer.
 */
package ids;

import com.drarenor.transitworld.parisp.R;

public final class ViewIds {

	public static final int closeIcon;
	public static final int walkIcon;
	public static final int trainIcon;

	static {

		closeIcon = R.id.closeButton;
		walkIcon = R.id.walk;
		trainIcon = R.id.train;

	}
}
