package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.model.SliderPage;

/**
 * Stand-in for the AppIntro library's slide fragment (not served here in the version the app
 * uses): the title, image and description of a SliderPage on its background colour.
 */
public class AppIntroFragment extends Fragment {

    /**
     * The page is copied into the arguments at once, so a page changed later keeps this slide.
     */
    public static AppIntroFragment newInstance(SliderPage page) {
        Bundle args = new Bundle();
        args.putCharSequence("title", page.getTitle());
        args.putCharSequence("description", page.getDescription());
        args.putInt("image", page.getImageDrawable());
        args.putInt("titleColor", page.getTitleColor());
        args.putInt("descColor", page.getDescColor());
        args.putInt("bgColor", page.getBgColor());
        AppIntroFragment fragment = new AppIntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private TextView text(Bundle args, String key, String colorKey) {
        TextView view = new TextView(getContext());
        view.setText(args.getCharSequence(key));
        view.setTextColor(args.getInt(colorKey));
        view.setGravity(Gravity.CENTER);
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(args.getInt("bgColor"));
        ImageView image = new ImageView(getContext());
        image.setImageResource(args.getInt("image"));
        layout.addView(text(args, "title", "titleColor"));
        layout.addView(image);
        layout.addView(text(args, "description", "descColor"));
        return layout;
    }
}
