/*
 * Adapts a list of location search results for a ListView, with one row per address showing its
 * formatted text. Rows are inflated once and then reused through a holder stored in the view's
 * tag. Tapping a row passes the view and its position to the listener, always with false as the
 * third argument.
 */
package com.go.weather.gowidget.weatherwidget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.weather.listeners.OnViewSelectedListener;

import java.util.ArrayList;

public class AddressListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, not copied, so the caller's changes to the list show up after the list
     * view is notified.
     */
    private ArrayList<Address> addresses;
    private OnViewSelectedListener listener;

    public class AddressViewHolder {
        TextView addressText;
        LinearLayout itemLayout;

        public AddressViewHolder() {
        }
    }

    public AddressListAdapter(Context context, ArrayList<Address> addresses, OnViewSelectedListener listener) {
        this.context = context;
        this.addresses = addresses;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return this.addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return this.addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View address_view = convertView;
        AddressViewHolder holder;
        // A recycled row already carries its holder in its tag, so inflation and view lookups
        // happen only for new rows.
        if (address_view == null) {
            holder = new AddressViewHolder();
            // Inflating with a null parent means the layout's root layout_ parameters are not
            // applied.
            address_view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_search_location, null);
            holder.addressText = (TextView) address_view.findViewById(R.id.tv_info_location_search);
            holder.itemLayout = (LinearLayout) address_view.findViewById(R.id.ll_item_search);
            address_view.setTag(holder);
        } else {
            holder = (AddressViewHolder) address_view.getTag();
        }
        Address currentAddress = this.addresses.get(position);
        holder.addressText.setText(currentAddress.getFormatted_address());
        // The listener is replaced on every bind because a reused row may now show a different
        // position. Each listener captures the position it was bound with.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddressListAdapter.this.listener.onViewSelected(view, position, false);
            }
        });
        return address_view;
    }
}
