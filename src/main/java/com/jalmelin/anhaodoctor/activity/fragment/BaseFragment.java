/*
 * Common base type for the app's fragments; adds nothing to Fragment.
 */
package com.jalmelin.anhaodoctor.activity.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

}
