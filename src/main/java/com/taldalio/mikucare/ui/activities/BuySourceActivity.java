/*
 * Lets the user pick where a product was bought and returns the choice to the activity that
 * started it. The view model supplies the list of values, and a stream of the selected value
 * controls whether the free-text "other" field is visible. Text typed into that field goes back to
 * the view model. When the view model emits its final pair, the activity returns the pair as
 * extras with RESULT_OK and closes.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.StringAdapter;
import com.taldalio.mikucare.viewmodels.BuySourceViewModel;

public class BuySourceActivity extends MikuActivity {

    private BuySourceViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_source);

        // The view model is built by hand, not through a provider, so it lives only as long as
        // this activity instance.
        viewModel = new BuySourceViewModel(application());

        RecyclerView recyclerView = findViewById(R.id.recycler);
        StringAdapter adapter = new StringAdapter(viewModel);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        // Every emission replaces the adapter's data. The same view model is passed to the
        // adapter, so row events can reach it.
        addDisposable(
                viewModel.buySourceValues()
                        .subscribe(adapter::takeData)
        );

        View otherView = findViewById(R.id.view_other);
        addDisposable(
                viewModel.buySource()
                        .subscribe((s) -> {
                            // Matches the literal "Other" only. INVISIBLE, not GONE, keeps the
                            // field's space in the layout, so the list does not shift when it
                            // toggles.
                            if (s.equals("Other")) {
                                otherView.setVisibility(View.VISIBLE);
                            } else {
                                otherView.setVisibility(View.INVISIBLE);
                            }
                        })
        );

        // Every keystroke sends the whole current text of the field to the view model.
        addDisposable(
                RxTextView.textChanges((TextInputEditText) findViewById(R.id.text_other))
                    .subscribe(viewModel::buySourceOther)
        );

        // This subscriber is the only place here where the activity sets a result and finishes.
        // Both pair values are cast to String and returned under these two extra keys.
        addDisposable(
                viewModel.passValues().subscribe((pair) -> {
                    Intent intent = new Intent();
                    intent.putExtra("com.taldalio.mikucare.buy_source", (String) pair.first);
                    intent.putExtra("com.taldalio.mikucare.buy_source_other", (String) pair.second);
                    setResult(RESULT_OK, intent);
                    finish();
                })
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewModel.onResume();
    }

    @Override
    protected void onDestroy() {
        // The view model is torn down before the base class destroys the activity.
        viewModel.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button goes through the view model instead of calling finish() directly.
        if (item.getItemId() == android.R.id.home) {
            viewModel.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
