/*
 * Shows the over-the-air update notice. onCreate builds an OtaViewModel from the application,
 * onCreateView fills the access text from the view model's subject name stream, and onDestroy
 * shuts the view model down before the fragment itself. Because onCreate runs before onCreateView,
 * the view model exists by the time the view subscribes.
 */
package com.taldalio.mikucare.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.viewmodels.OtaViewModel;

public class OtaFragment extends MikuFragment {

    private OtaViewModel viewModel;
    private String location = null;

    /**
     * The location goes into the arguments bundle so it survives when the framework recreates the
     * fragment through its no-argument constructor.
     */
    public static OtaFragment newInstance(String location) {
        OtaFragment fragment = new OtaFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_LOCATION, location);
        fragment.setArguments(bundle);
        return fragment;
    }

    private static final String ARG_LOCATION = "location";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            location = getArguments().getString(ARG_LOCATION);
        }

        this.viewModel = new OtaViewModel(this.application());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ota, container, false);

        TextView text = view.findViewById(R.id.text_access);
        // Each emitted name is formatted into the ota_access string as its argument, so the text
        // always shows the latest subject name.
        addDisposable(viewModel.subjectName().subscribe(subjectName -> {
            text.setText(getString(R.string.ota_access, subjectName));
        }));

        return view;
    }

    @Override
    public void onDestroy() {
        this.viewModel.onDestroy();
        super.onDestroy();
    }
}
