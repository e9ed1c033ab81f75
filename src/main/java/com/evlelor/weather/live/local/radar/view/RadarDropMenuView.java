/*
 * Builds the radar type drop menu. It inflates its layout, loads the types from RadarTypeProvider,
 * restores the saved choice from PreferenceHelper and shows the types in a two-column grid. A tile
 * tap comes back here, where the network is checked, the choice is saved, the adapter highlight is
 * updated and only then the outer RadarTypeListener is told. The list and the selected type are
 * handed to the adapter, which holds the same list object.
 */
package com.evlelor.weather.live.local.radar.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.base.BaseFrameLayout;
import com.evlelor.weather.live.local.database.PreferenceHelper;
import com.evlelor.weather.live.local.models.radar.RadarType;
import com.evlelor.weather.live.local.radar.RadarTypeListener;
import com.evlelor.weather.live.local.radar.adapter.RadarTypeAdapter;
import com.evlelor.weather.live.local.util.radar.RadarTypeProvider;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarDropMenuView extends BaseFrameLayout implements RadarSelectionListener {
    private View rootView;
    private Context context;
    private RecyclerView dropMenuList;
    private RadarTypeAdapter adapter;
    private List<RadarType> radarTypes = new ArrayList<>();
    private String selectedType = "";
    private RadarTypeListener listener;

    public RadarDropMenuView(Context context, RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
        initView();
    }

    public void initView() {
        rootView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(rootView);
        // Types and the selection must be loaded before setup, because the adapter is built with
        // the selected type.
        loadRadarTypes();
        setup();
    }

    private void loadRadarTypes() {
        radarTypes.clear();
        radarTypes.addAll(RadarTypeProvider.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);
        // With no saved choice, the first type becomes the default and is saved at once. This
        // needs at least one type, since get(0) on an empty list throws IndexOutOfBoundsException.
        if (selectedType.isEmpty()) {
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void setup() {
        adapter = new RadarTypeAdapter(context, radarTypes, this, selectedType);
        dropMenuList = rootView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager mLayoutManager = new GridLayoutManager(context,2);
        dropMenuList.setLayoutManager(mLayoutManager);
        dropMenuList.setItemAnimator(new DefaultItemAnimator());
        dropMenuList.setAdapter(adapter);
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // Offline, a tap only shows a toast: the selection, the saved value, the highlight and the
        // outer listener all stay unchanged.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        selectedType = radarType.type;
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);
        listener.onRadarTypeSelected(radarType);
    }
}
