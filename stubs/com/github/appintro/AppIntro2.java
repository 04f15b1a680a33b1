// Stand-in for the AppIntro library's AppIntro2 (served only by JitPack): shows the added slides
// one after the other above a button; the button on the last slide calls onDonePressed.
package com.github.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Here slides change only through the button, one fragment replaced at a time in a plain
 * FrameLayout. The library's AppIntro2 pages them in a swipeable pager.
 */
public class AppIntro2 extends AppCompatActivity {
    private final ArrayList<Fragment> slides = new ArrayList<>();
    private int current = 0;
    private FrameLayout container;
    private Button button;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        container.setId(ViewCompat.generateViewId());
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        button = new Button(this);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current < slides.size() - 1) {
                    show(current + 1);
                } else {
                    onDonePressed(slides.isEmpty() ? null : slides.get(current));
                }
            }
        });
        root.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        show(0);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        show(current);
    }

    /**
     * This stand-in has no skip button, so there is nothing to turn on or off.
     */
    public void setSkipButtonEnabled(boolean enabled) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    private void show(int index) {
        if (container == null || index >= slides.size()) {
            return;
        }
        current = index;
        getSupportFragmentManager().beginTransaction().replace(container.getId(), slides.get(index)).commitNow();
        button.setText(index < slides.size() - 1 ? "NEXT" : "DONE");
    }
}
