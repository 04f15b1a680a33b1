/*
 * Fragment for one intro page: it inflates the layout whose resource id arrives in its arguments
 * under app_intro_slide and turns that layout's tvPrivacyPolicy view into an underlined link to
 * the privacy policy URL.
 */
package selmevia.calendar.backup.ics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class IntroSlide extends Fragment {
    public int layoutResId;

    public IntroSlide() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the key layoutResId stays 0, which names no layout, so callers must pass it, as
        // StartActivity does.
        if (getArguments() != null && getArguments().containsKey("app_intro_slide")) {
            layoutResId = getArguments().getInt("app_intro_slide");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain tvPrivacyPolicy for the link to be set.
        View view = inflater.inflate(layoutResId, container, false);
        String url = getString(R.string.privacy_policy_url);
        TextView tvPrivacyPolicy = view.findViewById(R.id.tvPrivacyPolicy);
        Util.setUnderlineLink(tvPrivacyPolicy, url, getActivity());
        return view;
    }
}
