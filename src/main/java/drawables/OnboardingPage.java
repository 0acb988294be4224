package drawables;

/**
 * One onboarding page: title, description and image. Colours are colour resource ids, text sizes
 * are in sp; a size of 0 keeps the default.
 */
public class OnboardingPage {
    /**
     * These fields are package-private so that OnboardingActivity's adapter can read them.
     */
    final String title;
    final String description;
    final int iconRes;
    /**
     * 0 means unset. Set these before the pages reach the activity, because a page view that is
     * already built does not change.
     */
    int backgroundColor;
    int titleColor;
    int descriptionColor;
    float titleTextSize;
    float descriptionTextSize;

    public OnboardingPage(String title, String description, int iconRes) {
        this.title = title;
        this.description = description;
        this.iconRes = iconRes;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public void setDescriptionColor(int descriptionColor) {
        this.descriptionColor = descriptionColor;
    }

    public void setTitleTextSize(float titleTextSize) {
        this.titleTextSize = titleTextSize;
    }

    public void setDescriptionTextSize(float descriptionTextSize) {
        this.descriptionTextSize = descriptionTextSize;
    }
}
