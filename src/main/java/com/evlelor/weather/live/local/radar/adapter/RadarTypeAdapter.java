/*
 * Shows radar types as tiles in a RecyclerView. The tile whose type matches the selected type gets
 * the active icon, the active background and black text, and every other tile gets the plain icon,
 * the plain background and white text. The adapter keeps the list reference it is given, so its
 * owner and the adapter share one set of items. A tap only forwards the tile's RadarType to the
 * RadarSelectionListener, which decides the new selection and sends it back through
 * setSelectedType.
 */
package com.evlelor.weather.live.local.radar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.models.radar.RadarType;
import com.evlelor.weather.live.local.radar.view.RadarSelectionListener;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter {

    private List<RadarType> radarTypes;
    private RadarSelectionListener listener;
    private Context context;
    /**
     * Compared case-insensitively with each RadarType.type; a value that matches no item leaves
     * every tile inactive.
     */
    private String selectedType;

    public RadarTypeAdapter(Context context, List<RadarType> radarTypes, RadarSelectionListener listener, String selectedType) {
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // Both the old and the new selected tile change their look, so every visible tile is
        // rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return radarTypes.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder, the only builder used by onCreateViewHolder,
        // returns a RadarTypeViewHolder.
        bindItem((RadarTypeViewHolder) holder, position);
    }

    public RadarTypeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeViewHolder(v);
    }


    public void bindItem(RadarTypeViewHolder holder, int position) {
        final RadarType radarType = radarTypes.get(position);
        holder.titleView.setText(radarType.title);
        // Both branches set the icon, the background and the text colour because holders are
        // recycled; without a reset here, a tile that was once active would keep its old look.
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            holder.iconView.setImageResource(radarType.iconActive);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.iconView.setImageResource(radarType.icon);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }
        // The listener captures the item at this position, and each rebind replaces it, so a
        // recycled holder reports its current item.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }

    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;
        ViewGroup container;

        public RadarTypeViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.tv_type_map_radar);
            iconView = v.findViewById(R.id.iv_type_map_radar);
            container = v.findViewById(R.id.view_type_radar_item);
        }
    }

}
