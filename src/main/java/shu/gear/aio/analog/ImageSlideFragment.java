/*
 * Intro slide that shows a single drawable. newInstance stores the resource id in the fragment
 * arguments, onCreate reads it back, and onCreateView sets it on the inflated layout's image view,
 * so the image survives recreation of the fragment. The host must implement the empty
 * OnFragmentInteractionListener, or attaching throws.
 */
package shu.gear.aio.analog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class ImageSlideFragment extends Fragment {

    // Argument key of the image resource shown by the fragment
    private static final String ARG_IMAGE_RES_ID = "image_res_id";

    /**
     * The interface has no methods, so this reference serves only as the check made in onAttach.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Stays 0 when no arguments were set.
     */
    private int imageResId;

    /**
     * Public no-argument constructor the framework uses when it recreates the fragment.
     */
    public ImageSlideFragment() {}

    public static ImageSlideFragment newInstance(int imageResId) {
        ImageSlideFragment fragment = new ImageSlideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE_RES_ID, imageResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            // Fails at attach time when the host activity does not implement the listener.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageResId = getArguments().getInt(ARG_IMAGE_RES_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the container adds it.
        View v = inflater.inflate(R.layout.fragment_intro, container, false);
        ((ImageView) v.findViewById(R.id.imageView)).setImageResource(imageResId);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
    }
}
