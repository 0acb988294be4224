/*
 * Exposes the premium artwork's drawable resource id as a constant.
 */
package drawables;

import com.drarenor.transitworld.parisp.R;

public final class PremiumIconRes {

	public static final int premiumIcon = R.drawable.anasolute_premium;
}
