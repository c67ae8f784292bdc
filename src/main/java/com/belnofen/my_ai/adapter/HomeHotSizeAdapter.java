/*
 * Shows home-screen rows for a list of Resource records, each with an avatar, a title and a size
 * line, and passes row taps to an optional listener. setList replaces the adapter's own list and
 * rebinds every row. onCreateViewHolder inflates a row, ViewHolder caches its three child views,
 * and onBindViewHolder fills them from the record at that position. The size line uses wash_w ×
 * wash_y in mm when both are positive, and otherwise w × h in px.
 */
package com.belnofen.my_ai.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.entity.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * 「热门尺寸」列表：头像 + 名称 + 尺寸。按位置交替使用女/男头像（偶数位置为女头像），
 * 以系统 {@link android.util.DisplayMetrics#density} 缩放至 48dp。
 */
public class HomeHotSizeAdapter
        extends RecyclerView.Adapter<HomeHotSizeAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(Resource r);
    }

    /**
     * Adapter-owned backing list; setList copies the caller's entries into it, so the caller's
     * list object itself is not kept.
     */
    private final List<Resource> list = new ArrayList<>();
    /**
     * May stay null; taps are then ignored.
     */
    private ItemClickListener itemClickListener;

    public void setOnItemClickListener(ItemClickListener l) {
        this.itemClickListener = l;
    }

    /** 替换列表并刷新。 */
    public void setList(List<Resource> data) {
        list.clear();
        // A null argument leaves the list empty, so getItemCount returns 0 and no rows show.
        if (data != null) list.addAll(data);
        // Whole-list refresh, since no per-item diff is computed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_home_hot_size, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Resource resource = list.get(position);
        // 偶数位置用女头像，奇数位置用男头像。
        int avatarRes = (position % 2 == 0) ? R.drawable.home_avatar_woman : R.drawable.home_avatar_man;
        // 48dp converted to pixels; for example density 2.0 gives 96 px and density 2.75 gives 132
        // px.
        int sizePx = Math.round(48f * holder.itemView.getResources().getDisplayMetrics().density);
        // Loading into the same ImageView again on rebind replaces the image left from the row's
        // earlier position; these local drawables skip the disk cache and the fade animation.
        Glide.with(holder.cover)
                .load(avatarRes)
                .override(sizePx, sizePx)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .into(holder.cover);

        String title = resource.getTitle();
        // Only these two exact titles get the suffix, so "一寸" becomes "一寸照" and every other title
        // stays unchanged.
        if ("一寸".equals(title) || "二寸".equals(title)) {
            title = title + "照";
        }
        holder.title.setText(title);
        // Both wash values must be positive for the mm form; for example 35 and 45 give "35 × 45
        // mm", while a wash_w of 0 falls back to a string such as "295 × 413 px".
        String info = resource.getWash_w() > 0 && resource.getWash_y() > 0
                ? resource.getWash_w() + " × " + resource.getWash_y() + " mm"
                : resource.getW() + " × " + resource.getH() + " px";
        holder.info.setText(info);
        // Joins title and size line so a screen reader announces both for the row.
        holder.itemView.setContentDescription(title + "，" + info);
        // The lambda keeps this bind's resource but reads the listener field at tap time, so a
        // listener set after binding still receives clicks.
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) itemClickListener.onItemClick(resource);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView info;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.hot_size_cover);
            title = itemView.findViewById(R.id.hot_size_title);
            info = itemView.findViewById(R.id.hot_size_info);
        }
    }
}
