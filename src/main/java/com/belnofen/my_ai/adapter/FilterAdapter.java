/*
 * Binds a list of filters to rows that show each name and a preview drawn by FilterUtils from one
 * shared thumbnail. setOriginalBitmap builds that thumbnail and rebinds every row.
 * setSelectedPosition moves the highlight. A click reports the filter and its position to the
 * listener; the adapter does not move the highlight itself, so the caller has to call
 * setSelectedPosition.
 */
package com.belnofen.my_ai.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.entity.Filter;
import com.belnofen.my_ai.utils.FilterUtils;

import java.util.List;

/**
 * 滤镜列表：每项显示名称和用该滤镜处理过的小图，选中项高亮。
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {

    public interface OnFilterClickListener {
        void onFilterClick(Filter filter, int position);
    }

    private final List<Filter> filters;
    private final Context context;
    private OnFilterClickListener listener;
    private Bitmap thumbnail;
    /**
     * Starts at 0, so the first row is highlighted before any call.
     */
    private int selectedPosition;

    public FilterAdapter(List<Filter> filters, Context context) {
        this.filters = filters;
        this.context = context;
    }

    public void setOnFilterClickListener(OnFilterClickListener listener) {
        this.listener = listener;
    }

    /** The previews are drawn from a copy 160 px wide, so binding stays cheap. */
    public void setOriginalBitmap(Bitmap bitmap) {
        // The height keeps the aspect ratio: 1200 × 900 gives 160 × 120. Integer division can
        // reach 0 for very wide images (2000 × 1 gives 0), and Math.max raises that to 1.
        thumbnail = Bitmap.createScaledBitmap(bitmap, 160, Math.max(1, bitmap.getHeight() * 160 / bitmap.getWidth()), true);
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        // Both rows are refreshed so that the old one loses its highlight and the new one gains
        // it.
        notifyItemChanged(previous);
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Filter filter = filters.get(position);
        holder.name.setText(filter.getName());
        holder.itemView.setSelected(position == selectedPosition);
        // The filter is applied again at every bind; until a thumbnail exists the preview is
        // cleared.
        holder.preview.setImageBitmap(thumbnail == null ? null : FilterUtils.applyFilter(thumbnail, filter.getColorMatrix()));
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time; NO_POSITION, for a row being removed, is
            // ignored.
            int current = holder.getAdapterPosition();
            if (listener != null && current != RecyclerView.NO_POSITION) {
                listener.onFilterClick(filters.get(current), current);
            }
        });
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView preview;
        final TextView name;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.filter_preview);
            name = itemView.findViewById(R.id.filter_name);
        }
    }
}
