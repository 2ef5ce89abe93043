/*
 * Lists Wi-Fi networks in one section of the MikuAdapter base. Every row uses the same Wi-Fi
 * layout and gets the same delegate for its view holder.
 */
package com.taldalio.mikucare.ui.adapters;

import android.view.View;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.models.WifiNetwork;
import com.taldalio.mikucare.ui.viewholders.MikuViewHolder;
import com.taldalio.mikucare.ui.viewholders.WifiNetworkViewHolder;

import java.util.Collections;
import java.util.List;

public class WifiNetworksAdapter extends MikuAdapter {

  public interface Delegate extends WifiNetworkViewHolder.Delegate {
  }

  private final Delegate delegate;

  public WifiNetworksAdapter(Delegate delegate) {
    super();
    this.delegate = delegate;
    // An empty section 0 is created first so that takeData can replace it.
    insertSection(0, Collections.emptyList());
  }

  @Override
  protected MikuViewHolder viewHolder(int viewType, View itemView) {
    return new WifiNetworkViewHolder(itemView, delegate);
  }

  public void takeData(List<WifiNetwork> networks) {
    // A null list leaves the rows already shown in place, but the view is still told to redraw.
    if (networks != null) {
      setSection(0, networks);
    }
    notifyDataSetChanged();
  }

  @Override
  protected int layout(int viewType) {
    return R.layout.viewholder_wifi;
  }
}
