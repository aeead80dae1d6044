package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AppIntro library's activity (not served here in the version the app uses). It
 * shows the added slides one at a time, with Skip, Next and Done and a dot for each slide.
 */
public abstract class AppIntro extends FragmentActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int current;
    private FrameLayout container;
    private LinearLayout indicator;
    private Button skip;
    private Button next;
    private Button done;
    private boolean skipShown = true;
    private int selectedColor;
    private int unselectedColor;

    private Button button(LinearLayout bar, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        bar.addView(button);
        return button;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        container.setId(View.generateViewId());
        LinearLayout bar = new LinearLayout(this);
        skip = button(bar, "Skip", v -> onSkipPressed(slides.get(current)));
        indicator = new LinearLayout(this);
        bar.addView(indicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        next = button(bar, "Next", v -> nextSlide());
        done = button(bar, "Done", v -> onDonePressed(slides.get(current)));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        setContentView(root);
    }

    private void show(Fragment slide) {
        getSupportFragmentManager().beginTransaction().replace(container.getId(), slide).commit();
        updateControls();
    }

    /**
     * Slides only move forward here, through Next; the library's activity also lets the user swipe
     * between slides, and this one has no way back.
     */
    private void nextSlide() {
        Fragment old = slides.get(current++);
        show(slides.get(current));
        onSlideChanged(old, slides.get(current));
    }

    private void updateControls() {
        boolean last = current == slides.size() - 1;
        skip.setVisibility(skipShown ? View.VISIBLE : View.INVISIBLE);
        next.setVisibility(last ? View.GONE : View.VISIBLE);
        done.setVisibility(last ? View.VISIBLE : View.GONE);
        indicator.removeAllViews();
        for (int i = 0; i < slides.size(); i++) {
            TextView dot = new TextView(this);
            dot.setText("\u25CF");
            dot.setTextColor(i == current ? selectedColor : unselectedColor);
            indicator.addView(dot);
        }
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (slides.size() == 1) {
            show(fragment);
        } else {
            updateControls();
        }
    }

    public void showSkipButton(boolean show) {
        skipShown = show;
        updateControls();
    }

    public void setIndicatorColor(int selected, int unselected) {
        selectedColor = selected;
        unselectedColor = unselected;
        updateControls();
    }

    public void setColorSkipButton(int color) {
        skip.setTextColor(color);
    }

    public void setNextArrowColor(int color) {
        next.setTextColor(color);
    }

    public void setColorDoneText(int color) {
        done.setTextColor(color);
    }

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSkipPressed(Fragment currentFragment) {
    }
}
