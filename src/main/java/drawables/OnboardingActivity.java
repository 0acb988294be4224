/*
 * A subclass calls setOnboardingPages, and usually showNavigationControls, after super.onCreate,
 * because these methods use the views that onCreate looks up. updateButtons() runs each time the
 * page list, the navigation flag or the selected page changes. It compares the pager position with
 * the list size. PagesAdapter inflates one page view per position from the shared pages list.
 */
package drawables;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drarenor.transitworld.parisp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Onboarding screen: swipeable pages with skip and next, and a finish button on the last page.
 * Skip and finish call onFinishClicked.
 */
public abstract class OnboardingActivity extends AppCompatActivity {
    private ViewPager pager;
    private Button skipButton;
    private Button nextButton;
    private Button finishButton;
    /**
     * False by default, so skip and next stay hidden until showNavigationControls(true) is called.
     */
    private boolean navigationControls;
    /**
     * Starts empty so that updateButtons() can run before any pages are set.
     */
    private List<OnboardingPage> pages = new ArrayList<>();

    /**
     * Runs for both skip and finish. The subclass decides what ends the onboarding.
     */
    public abstract void onFinishClicked();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        pager = findViewById(R.id.onboardingPager);
        skipButton = findViewById(R.id.onboardingSkip);
        nextButton = findViewById(R.id.onboardingNext);
        finishButton = findViewById(R.id.onboardingFinish);
        skipButton.setOnClickListener(v -> onFinishClicked());
        finishButton.setOnClickListener(v -> onFinishClicked());
        // Moves forward one page. The page-change listener then updates the buttons.
        nextButton.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
        // onPageSelected fires for swipes and for setCurrentItem calls, so the buttons follow
        // either kind of move.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });
    }

    /**
     * Not rounded. For example, 16 dp at density 2.5 gives 40.0 px.
     */
    public float dpToPixels(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * finishButton is set in onCreate, so this must be called after it.
     */
    public void setFinishButtonText(String text) {
        finishButton.setText(text);
    }

    public void showNavigationControls(boolean show) {
        navigationControls = show;
        updateButtons();
    }

    /** A gradient of the app's primary colours behind the pages. */
    public void applyDefaultStyle() {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                ContextCompat.getColor(this, R.color.primary), ContextCompat.getColor(this, R.color.primary_dark)});
        findViewById(R.id.onboardingRoot).setBackground(gradient);
    }

    public void setOnboardingPages(List<OnboardingPage> pages) {
        this.pages = pages;
        // Sets a fresh adapter over the new list, so the pager shows the new pages.
        pager.setAdapter(new PagesAdapter());
        updateButtons();
    }

    /** Skip and next show on every page but the last, which shows finish instead. */
    private void updateButtons() {
        // With an empty list, size - 1 is -1 and the current item is 0, so lastPage is false and
        // finish stays hidden. With one page, position 0 is the last page, so only finish can
        // show.
        boolean lastPage = pager.getCurrentItem() == pages.size() - 1;
        // INVISIBLE keeps skip's space in the layout, while next uses GONE and gives its space up.
        skipButton.setVisibility(navigationControls && !lastPage ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(navigationControls && !lastPage ? View.VISIBLE : View.GONE);
        // Finish depends only on the position, not on navigationControls.
        finishButton.setVisibility(lastPage ? View.VISIBLE : View.GONE);
    }

    private class PagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key object, so they are compared
            // by identity.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            OnboardingPage page = pages.get(position);
            // Inflated with attachToRoot false. The view is added to the container by hand below.
            View view = getLayoutInflater().inflate(R.layout.onboarding_page, container, false);
            ((ImageView) view.findViewById(R.id.onboardingImage)).setImageResource(page.iconRes);
            TextView title = view.findViewById(R.id.onboardingTitle);
            TextView description = view.findViewById(R.id.onboardingDescription);
            title.setText(page.title);
            description.setText(page.description);
            // Each style field left at 0 keeps the layout's own value, since 0 is the unset
            // default in OnboardingPage.
            if (page.backgroundColor != 0) {
                view.findViewById(R.id.onboardingCard).setBackgroundColor(ContextCompat.getColor(OnboardingActivity.this, page.backgroundColor));
            }
            if (page.titleColor != 0) {
                title.setTextColor(ContextCompat.getColor(OnboardingActivity.this, page.titleColor));
            }
            if (page.descriptionColor != 0) {
                description.setTextColor(ContextCompat.getColor(OnboardingActivity.this, page.descriptionColor));
            }
            if (page.titleTextSize != 0) {
                // setTextSize(float) takes sp units.
                title.setTextSize(page.titleTextSize);
            }
            if (page.descriptionTextSize != 0) {
                description.setTextSize(page.descriptionTextSize);
            }
            // The pager expects instantiateItem to add the view to the container. destroyItem
            // removes it again.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
