/*
 * Stand-in for the map SDK's MapFragment, a framework Fragment: its view is a plain FrameLayout
 * that the GoogleMap stand-in works in, and the map is handed on once that view has its size.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(getActivity());
        map = new GoogleMap(view);
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        final View view = getView();
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right > left && bottom > top) {
                    view.removeOnLayoutChangeListener(this);
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onMapReady(map);
                        }
                    });
                }
            }
        });
    }
}
