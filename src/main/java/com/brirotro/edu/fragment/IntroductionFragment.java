/*
 * Builds one page of an introduction carousel from a page index. newInstance stores the index in
 * the argument bundle, onCreate reads it back and throws if it is missing, and onCreateView
 * inflates a shared layout and fills its image, title and description for that index. Page 0 hides
 * the image and shows a separate first-page container instead, while pages 1 to 8 each choose
 * their own drawable and two strings. The returned view is tagged with its index.
 */
package com.brirotro.edu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.skipsschool.R;

public class IntroductionFragment extends Fragment {

    /**
     * Index read from the arguments in onCreate; onCreateView depends on onCreate having run
     * first.
     */
    private int page;

    /**
     * The index travels in the argument bundle, not a constructor, so it is still there when the
     * framework recreates the fragment through its no-argument constructor.
     */
    public static IntroductionFragment newInstance(int page) {
        IntroductionFragment fragment = new IntroductionFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("page", page);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fails fast when the key is absent, because getInt would otherwise quietly return 0 and
        // show the first page.
        if (!getArguments().containsKey("page")) {
            throw new RuntimeException("Fragment must contain a \"page\" argument!");
        }
        page = getArguments().getInt("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container only supplies layout parameters; attachToRoot is false so the caller can
        // attach the returned view itself.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_introduction, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.computer);
        TextView tvTitle = (TextView) view.findViewById(R.id.title);
        TextView tvDescription = (TextView) view.findViewById(R.id.description);

        // An index outside 0 to 8 matches no case, so the layout is returned with whatever image
        // and text it declares by default.
        switch (page) {
            case 0: {
                // The first page swaps the image for its own container; the other pages keep the
                // image and only change its drawable.
                imageView.setVisibility(View.GONE);
                view.findViewById(R.id.firstPageContainer).setVisibility(View.VISIBLE);

                tvTitle.setText(getString(R.string.intro_title_1));
                tvDescription.setText(R.string.intro_description_1);
            }
            break;

            case 1: {
                imageView.setImageResource(R.drawable.ic_dashboard_notification);
                tvTitle.setText(R.string.intro_title_2);
                tvDescription.setText(R.string.intro_description_2);
            }
            break;

            case 2: {
                imageView.setImageResource(R.drawable.ic_dashboard_announcement);
                tvTitle.setText(R.string.intro_title_3);
                tvDescription.setText(R.string.intro_description_3);
            }
            break;

            case 3: {
                imageView.setImageResource(R.drawable.ic_dashboard_schedule);
                tvTitle.setText(R.string.intro_title_4);
                tvDescription.setText(R.string.intro_description_4);
            }
            break;

            case 4: {
                imageView.setImageResource(R.drawable.ic_dashboard_attendance);
                tvTitle.setText(R.string.intro_title_5);
                tvDescription.setText(R.string.intro_description_5);
            }
            break;

            case 5: {
                imageView.setImageResource(R.drawable.ic_dashboard_exam);
                tvTitle.setText(R.string.intro_title_6);
                tvDescription.setText(R.string.intro_description_6);
            }
            break;

            case 6: {
                imageView.setImageResource(R.drawable.ic_dashboard_results);
                tvTitle.setText(R.string.intro_title_7);
                tvDescription.setText(R.string.intro_description_7);
            }
            break;

            case 7: {
                imageView.setImageResource(R.drawable.ic_dashboard_gallery);
                tvTitle.setText(R.string.intro_title_8);
                tvDescription.setText(R.string.intro_description_8);
            }
            break;

            case 8: {
                imageView.setImageResource(R.drawable.ic_dashboard_suggestion);
                tvTitle.setText(R.string.intro_title_9);
                tvDescription.setText(R.string.intro_description_9);
            }
            break;
        }

        // Tagging the root with its index lets code that holds only the view work out which page
        // it shows.
        view.setTag(page);
        return view;
    }

}
