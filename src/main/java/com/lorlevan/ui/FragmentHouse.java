package com.lorlevan.ui;

import android.app.Fragment;

/**
 * Fragment with no members of its own; it shows nothing beyond the Fragment defaults.
 */
public class FragmentHouse extends Fragment {
}
