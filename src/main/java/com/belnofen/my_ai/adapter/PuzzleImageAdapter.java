/*
 * Shows the collage's picked images as small thumbnails, each with a delete button. A delete click
 * sends the row's current position to the listener, if one is set. Removing the image and
 * notifying the adapter are left to the caller.
 */
package com.belnofen.my_ai.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.model.PuzzleImage;
import com.belnofen.my_ai.utils.FileUtil;

import java.util.List;

/**
 * 拼图已选图片：缩略图加删除按钮。列表与页面共用，页面改动后自行通知刷新。
 */
public class PuzzleImageAdapter extends RecyclerView.Adapter<PuzzleImageAdapter.ViewHolder> {

    public interface OnImageDeleteListener {
        void onImageDelete(int position);
    }

    private final List<PuzzleImage> images;
    private OnImageDeleteListener deleteListener;

    public PuzzleImageAdapter(List<PuzzleImage> images) {
        this.images = images;
    }

    /**
     * Optional; without a listener the delete button does nothing.
     */
    public void setOnImageDeleteListener(OnImageDeleteListener listener) {
        this.deleteListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_puzzle_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each bind decodes the file from its path on the main thread, bounded to 160 × 160; a
        // failed decode leaves the thumbnail empty or null as FileUtil returns it.
        holder.thumb.setImageBitmap(FileUtil.decodeSampleBitmapFromPath(images.get(position).getFilePath(), 160, 160));
        holder.delete.setOnClickListener(v -> {
            // Read at click time, so the position is still right after earlier rows are removed;
            // NO_POSITION, for a row already being removed, sends nothing.
            int current = holder.getAdapterPosition();
            if (deleteListener != null && current != RecyclerView.NO_POSITION) deleteListener.onImageDelete(current);
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final View delete;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.puzzle_image_thumb);
            delete = itemView.findViewById(R.id.puzzle_image_delete);
        }
    }
}
