/*
 * Supplies a static toolbar by inflating R.layout.toolbar_fragment into the container without
 * attaching it, leaving the fragment manager to add the view.
 */
package com.zenlatro.notti;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ToolbarFragment extends Fragment {
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.toolbar_fragment, container, false);
    }
}
