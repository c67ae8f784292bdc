/*
 * Shows size entries as rows with a portrait, a display title and a pixel string, and reports a
 * tapped entry to the listener passed to the constructor. Both text values come from SizeCatalog.
 * submitList replaces the contents and rebinds every row. The portrait is chosen by position
 * alone, so the same entry can show a different picture when the list changes.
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
import com.belnofen.my_ai.model.SizeCatalog;

import java.util.ArrayList;
import java.util.List;

public class SizeListAdapter extends RecyclerView.Adapter<SizeListAdapter.Holder> {
    public interface OnSizeSelected { void select(Resource item); }
    private final List<Resource> items = new ArrayList<>();
    /**
     * Required: onBindViewHolder calls it with no null check, so a null listener would throw on
     * the first tap.
     */
    private final OnSizeSelected listener;
    public SizeListAdapter(OnSizeSelected listener) { this.listener = listener; }
    public void submitList(List<Resource> data) {
        items.clear();
        // The data must be non-null, because ArrayList.addAll throws NullPointerException on null.
        items.addAll(data);
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_size_editorial, parent, false);
        return new Holder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Resource item = items.get(position);
        String displayTitle = SizeCatalog.displayTitle(item);
        holder.title.setText(displayTitle);
        holder.pixels.setText(SizeCatalog.pixels(item));
        // Odd positions get the man-in-suit portrait, position 0 gets the woman-in-suit portrait,
        // and the other even positions get the woman-in-shirt portrait; for positions 0 to 4 this
        // gives woman suit, man, woman shirt, man, woman shirt.
        int portraitRes = position % 2 == 1
                ? R.drawable.size_portrait_man_suit
                : position == 0 ? R.drawable.size_portrait_woman_suit : R.drawable.size_portrait_woman_shirt;
        // 68dp in pixels; for example density 3.0 gives 204 px. centerCrop fills that square,
        // trimming the image edges rather than letting it sit inside them.
        int avatarSize = Math.round(68f * holder.itemView.getResources().getDisplayMetrics().density);
        Glide.with(holder.portrait)
                .load(portraitRes)
                .override(avatarSize, avatarSize)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .centerCrop()
                .dontAnimate()
                .into(holder.portrait);
        // Uses the same pixel text as the visible label, so the spoken description matches the
        // screen.
        holder.itemView.setContentDescription(displayTitle + "，" + SizeCatalog.pixels(item));
        holder.itemView.setOnClickListener(v -> listener.select(item));
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView portrait;
        final TextView title;
        final TextView pixels;

        Holder(@NonNull View itemView) {
            super(itemView);
            portrait = itemView.findViewById(R.id.size_portrait);
            title = itemView.findViewById(R.id.size_name);
            pixels = itemView.findViewById(R.id.size_pixels);
        }
    }
}
