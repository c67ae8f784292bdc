/*
 * Lists ResolutionPreset entries with their name, their size and ratio, and a highlight taken from
 * each preset's selected flag. A click passes the preset to the listener. The adapter leaves the
 * flags to the caller, which must update them and notify for the highlight to change.
 */
package com.belnofen.my_ai.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.model.ResolutionPreset;

import java.util.List;

/**
 * 分辨率预设：名称与尺寸、比例，选中项高亮；0 × 0 的自定义项只显示名称。
 */
public class ResolutionPresetAdapter extends RecyclerView.Adapter<ResolutionPresetAdapter.ViewHolder> {

    public interface OnPresetSelectedListener {
        void onPresetSelected(ResolutionPreset preset);
    }

    private final List<ResolutionPreset> presets;
    private OnPresetSelectedListener listener;

    public ResolutionPresetAdapter(List<ResolutionPreset> presets) {
        this.presets = presets;
    }

    public void setOnPresetSelectedListener(OnPresetSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_resolution_preset, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ResolutionPreset preset = presets.get(position);
        holder.name.setText(preset.getName());
        // Only the width decides: 1920 wide, 1080 high with ratio "16:9" shows "1920 × 1080
        // 16:9", while a width of 0 shows an empty line whatever the height.
        holder.size.setText(preset.getWidth() > 0
                ? preset.getWidth() + " × " + preset.getHeight() + "  " + preset.getRatio() : "");
        // The selected state comes from the model, not from the adapter, so it survives row
        // recycling.
        holder.itemView.setSelected(preset.isSelected());
        holder.itemView.setOnClickListener(v -> {
            // The preset is captured at bind time; a click with no listener set does nothing.
            if (listener != null) listener.onPresetSelected(preset);
        });
    }

    @Override
    public int getItemCount() {
        return presets.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView size;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.resolution_preset_name);
            size = itemView.findViewById(R.id.resolution_preset_size);
        }
    }
}
