package drawables;

public final class PremiumIconRes {

	public static final int premiumIcon = 2131231049;
}
