/*
 * Shows the caller's list of image paths as thumbnails, each with a remove button that passes the
 * row position to the listener given at construction. The adapter never changes the list; the
 * caller removes the entry and notifies.
 */
package com.belnofen.my_ai.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.utils.FileUtil;

import java.util.List;

/**
 * 已选图片预览：缩略图 + 删除按钮。列表由调用方持有并修改，删除按钮只报告位置。
 */
public class ImagePreviewAdapter extends RecyclerView.Adapter<ImagePreviewAdapter.ViewHolder> {

    public interface OnRemoveListener {
        void onRemove(int position);
    }

    /**
     * The caller's list is used as it is, so getItemCount follows its current size.
     */
    private final List<String> paths;
    private final OnRemoveListener listener;

    public ImagePreviewAdapter(List<String> paths, OnRemoveListener listener) {
        this.paths = paths;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_image_preview, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Decoding runs on the main thread at each bind, bounded to 300 × 300 so that a thumbnail
        // stays small; a row that is rebound decodes its file again.
        holder.image.setImageBitmap(FileUtil.decodeSampleBitmapFromPath(paths.get(position), 300, 300));
        // The position is read at click time, so it stays right after earlier items are removed.
        holder.remove.setOnClickListener(v -> listener.onRemove(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View remove;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.preview_image);
            remove = view.findViewById(R.id.preview_remove);
        }
    }
}
