/*
 * Shows one daily chart column per BarChartItem, with min and max temperature texts and a bar
 * image. The bar's height is scaled by the item's progress against its progressMax. Rows are
 * inflated from item_chart_daily and cached in the holder. Binding reads the constructor's list by
 * position, and getItemCount follows that list's size.
 */
package com.evlelor.weather.live.local.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlelor.weather.live.local.R;
import com.evlelor.weather.live.local.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class DailyChartAdapter extends RecyclerView.Adapter<DailyChartAdapter.DailyChartViewHolder> {

    private Context context;
    private List<BarChartItem> items;


    public DailyChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public DailyChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DailyChartViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(DailyChartViewHolder holder, int position) {
        // Each value gets a leading space, then a suffix character on Lollipop and later; trim
        // then drops the space, so min 12 shows as "12ᵒ", or "12" on older versions.
        StringBuilder min = new StringBuilder();
        StringBuilder max = new StringBuilder();
        min.append(" ").append(items.get(position).min);
        max.append(" ").append(items.get(position).max);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            min.append("ᵒ");
            max.append("ᵒ");
        }
        holder.minTempText.setText(min.toString().trim());
        holder.maxTempText.setText(max.toString().trim());
        // The height is set on every bind because recycled holders keep the previous item's bar
        // height.
        setBarHeight(holder.chartImage, items.get(position));




    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Looks up the three views once per row so binding does not search the layout again.
     */
    public class DailyChartViewHolder extends RecyclerView.ViewHolder {

        public TextView minTempText;
        public TextView maxTempText;
        public ImageView chartImage;

        public DailyChartViewHolder(View itemView) {
            super(itemView);
            maxTempText = itemView.findViewById(R.id.tv_temp_max);
            minTempText = itemView.findViewById(R.id.tv_temp_min);
            chartImage = itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }


    private void setBarHeight(View view, BarChartItem item) {
        try {
            // The cast requires the bar's parent to be a LinearLayout; any other parent throws,
            // and the exception is caught and logged below.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            // The multiply runs before the integer division: 500 px times progress 37, divided by
            // progressMax 120, gives 154. A progressMax of zero throws and is logged, leaving the
            // height unchanged.
            layoutParams.height = UtilsLib.convertDPtoPixel(context, 165) * item.progress
                    / item.progressMax;
            view.setLayoutParams(layoutParams);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


}
