/*
 * Shows each HijoModel as a row with its name and a round avatar holding the name's initial, and
 * keeps track of one selected row. A tap moves the selection, rebinds the old and new rows so
 * their selected state updates, and passes the tapped child to the listener. getSelectedHijo lets
 * the caller read the current choice without waiting for a tap.
 */
package com.nortavel.app;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adaptador para los perfiles de los hijos en el login.
 */
public class HijoAdapter extends RecyclerView.Adapter<HijoAdapter.ViewHolder> {

    private final List<HijoModel> hijos;
    private final OnHijoSelectedListener listener;
    /**
     * -1 means nothing is selected. The constructor sets it to 0 for a non-empty list, so the
     * first child starts out chosen.
     */
    private int selectedPosition = -1;

    public interface OnHijoSelectedListener {
        void onHijoSelected(HijoModel hijo);
    }

    public HijoAdapter(List<HijoModel> hijos, OnHijoSelectedListener listener) {
        this.hijos = hijos;
        this.listener = listener;
        if (!hijos.isEmpty()) {
            selectedPosition = 0;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hijo_login, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HijoModel hijo = hijos.get(position);
        holder.txtNombre.setText(hijo.getNombre());
        
        // Configurar avatar con la inicial
        String initial = (hijo.getNombre() != null && !hijo.getNombre().isEmpty()) 
                ? hijo.getNombre().substring(0, 1).toUpperCase() : "?";
        // A null or empty name shows "?". Otherwise the first character is shown upper-cased, so
        // "ana" shows "A".
        holder.txtInitial.setText(initial);

        // Aplicar color de fondo del avatar
        try {
            // parseColor throws on a string it cannot read. The catch then falls back to the
            // circle_avatar drawable. HijoModel always supplies a non-empty color, but not always
            // a valid one.
            int color = Color.parseColor(hijo.getAvatarColor());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);
            holder.avatarContainer.setBackground(shape);
        } catch (Exception e) {
            holder.avatarContainer.setBackgroundResource(R.drawable.circle_avatar);
        }

        // Manejar selección visual
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setOnClickListener(v -> {
            int oldPos = selectedPosition;
            // The position is read from the holder at click time, not taken from bind time, so the
            // index matches the row's current place in the list.
            selectedPosition = holder.getAdapterPosition();
            // Both the previous and the new row must be rebound to update setSelected. When the
            // same row is tapped twice, both calls refresh that one row.
            notifyItemChanged(oldPos);
            notifyItemChanged(selectedPosition);
            if (listener != null) {
                listener.onHijoSelected(hijo);
            }
        });
    }

    @Override
    public int getItemCount() {
        return hijos.size();
    }

    public HijoModel getSelectedHijo() {
        // The range check covers -1 and a list that has shrunk below the stored index. In those
        // cases the method returns null.
        if (selectedPosition >= 0 && selectedPosition < hijos.size()) {
            return hijos.get(selectedPosition);
        }
        return null;
    }

    /**
     * Looks up the three views once per inflated row, so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final FrameLayout avatarContainer;
        final TextView txtInitial;
        final TextView txtNombre;

        ViewHolder(View view) {
            super(view);
            avatarContainer = view.findViewById(R.id.avatarContainer);
            txtInitial = view.findViewById(R.id.txtAvatarInitial);
            txtNombre = view.findViewById(R.id.txtHijoNombre);
        }
    }
}
