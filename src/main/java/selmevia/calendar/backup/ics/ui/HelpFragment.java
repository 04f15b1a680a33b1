package selmevia.calendar.backup.ics.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import selmevia.calendar.backup.ics.R;

/**
 * The help tab: static text on exporting, importing and managing calendars.
 */
public class HelpFragment extends Fragment {
    public HelpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }
}
