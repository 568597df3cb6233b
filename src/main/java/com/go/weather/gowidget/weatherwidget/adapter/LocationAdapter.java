/*
 * Shows the saved addresses in a RecyclerView in one of two modes. In normal mode, a row tap goes
 * to the listener and each row's delete icon asks to delete that one address. In delete mode, row
 * taps toggle a selection keyed by formatted address, selected rows are highlighted, and a
 * confirmed delete removes every selected address. Each deletion updates both the stored addresses
 * in Preference and the shared list, then calls the callback.
 */
package com.go.weather.gowidget.weatherwidget.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.database.Preference;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.weather.listeners.OnViewSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
    /**
     * Replaced by the constructor's list, which is shared with the caller. Removals made here
     * change the caller's list too.
     */
    private ArrayList<Address> addresses = new ArrayList();
    private Context context;
    private boolean deleteMode = false;
    private Callback callback;
    private OnViewSelectedListener listener;
    /**
     * Holds formatted-address strings, so two addresses with the same text are selected,
     * highlighted and deleted together.
     */
    private List<String> selectedAddresses = new ArrayList();

    public interface Callback {
        void onDataChanged();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteIcon;
        private LinearLayout layout;

        public LocationViewHolder(View itemView) {
            super(itemView);
            this.addressText = (TextView) itemView.findViewById(R.id.tvInfoLocation);
            this.deleteIcon = (ImageView) itemView.findViewById(R.id.ivDelete);
            this.layout = (LinearLayout) itemView.findViewById(R.id.ll_my_location);
        }
    }

    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean deleteMode, OnViewSelectedListener listener, Callback callback) {
        this.context = context;
        this.addresses = addresses;
        this.deleteMode = deleteMode;
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * Returns the live list, so changes made by the caller affect what is highlighted and deleted.
     */
    public List<String> getSelectedAddresses() {
        return this.selectedAddresses;
    }

    /**
     * The given list is used directly, and later clear or toggle calls change it in place.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        // Cleared on every mode switch, so a selection never carries over between modes.
        this.selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty() {
        return this.selectedAddresses.isEmpty();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, final int position) {
        // Reset first because holders are recycled. Without this, a row that was highlighted would
        // keep its colour when rebound.
        holder.layout.setBackgroundColor(Color.parseColor("#00000000"));
        if (this.deleteMode) {
            // The per-row delete icon shows only outside delete mode.
            holder.deleteIcon.setVisibility(View.GONE);
            if (this.selectedAddresses.contains(this.addresses.get(position).getFormatted_address())) {
                holder.layout.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }
        holder.addressText.setText(this.addresses.get(position).getFormatted_address());
        // Both listeners capture this bind's position. After a single delete, the range
        // notification rebinds the later rows so their captured positions stay correct.
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationAdapter.this.confirmDelete(position);
            }
        });
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read at tap time, not at bind time.
                if (LocationAdapter.this.deleteMode) {
                    LocationAdapter.this.toggleSelection(LocationAdapter.this.addresses.get(position).getFormatted_address());
                } else {
                    LocationAdapter.this.listener.onViewSelected(v, position, false);
                }
            }
        });
    }

    private void toggleSelection(String address) {
        if (this.selectedAddresses.contains(address)) {
            this.selectedAddresses.remove(address);
        } else {
            this.selectedAddresses.add(address);
        }
        // Every row is rebound so the highlight is redrawn. Toggling the same address twice leaves
        // it unselected.
        notifyDataSetChanged();
    }

    /**
     * The mode is checked when Delete is pressed. In delete mode, the position is ignored and the
     * whole selection is removed. Cancel does nothing.
     */
    public void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (LocationAdapter.this.deleteMode) {
                    LocationAdapter.this.deleteSelectedAddresses();
                } else {
                    LocationAdapter.this.deleteAddress(position);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void deleteSelectedAddresses() {
        // Stored entries and this adapter's rows are removed by formatted address; the callback
        // runs after the selection is cleared.
        for (int i = 0; i < this.selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(this.context, this.selectedAddresses.get(i));
        }
        // The loop runs backwards so a removal does not shift the indexes still to be visited. For
        // example, removing index 3 of 5 leaves indexes 0 to 2 unchanged.
        for (int i = this.addresses.size() - 1; i >= 0; i--) {
            if (this.selectedAddresses.contains(this.addresses.get(i).getFormatted_address())) {
                this.addresses.remove(i);
            }
        }
        this.selectedAddresses.clear();
        notifyDataSetChanged();
        // callback must be non-null, because it is called without a check.
        this.callback.onDataChanged();
    }

    /**
     * The stored entry is removed by the same index, so this relies on the stored addresses being
     * in the same order as the list.
     */
    private void deleteAddress(int position) {
        this.addresses.remove(position);
        Preference.removeAddressAt(this.context, position);
        notifyItemRemoved(position);
        // Rebinds the rows from the removed position on, so their click listeners capture the new,
        // shifted positions.
        notifyItemRangeChanged(position, this.addresses.size());
        this.callback.onDataChanged();
    }

    @Override
    public int getItemCount() {
        return this.addresses.size();
    }
}
