package com.lanrovia;

import android.support.v4.app.Fragment;

/**
 * Base fragment class for all the LanroVia fragment.
 *
 */
public class BaseFragment extends Fragment {
}
