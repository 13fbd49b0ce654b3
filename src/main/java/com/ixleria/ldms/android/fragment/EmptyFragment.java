package com.ixleria.ldms.android.fragment;

import android.app.Fragment;

/**
 * Fragment that displays nothing.
 */
public class EmptyFragment extends Fragment {
}
