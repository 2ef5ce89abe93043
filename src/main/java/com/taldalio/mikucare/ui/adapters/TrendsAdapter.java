/*
 * Shows trend entries through the MikuAdapter base. The constructor creates one empty section,
 * takeData replaces that section and redraws, and every row uses the same trend layout and view
 * holder.
 */
package com.taldalio.mikucare.ui.adapters;

import android.view.View;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.ui.adapters.data.TrendData;
import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;
import com.taldalio.mikucare.ui.viewholders.TrendViewHolder;

import java.util.ArrayList;
import java.util.List;

public class TrendsAdapter extends MikuAdapter {

  public TrendsAdapter() {
    // Section 0 has to exist before takeData calls setSection on it, so it is created here with no
    // rows.
    insertSection(0, new ArrayList<>());
  }

  @Override
  protected MikuViewHolder viewHolder(int viewType, View itemView) {
    return new TrendViewHolder(itemView);
  }

  public void takeData(List<TrendData> data) {
    setSection(0, data);
    notifyDataSetChanged();
  }

  @Override
  protected int layout(int viewType) {
    return R.layout.viewholder_trend;
  }
}
