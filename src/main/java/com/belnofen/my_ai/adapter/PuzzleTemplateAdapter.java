/*
 * Shows each collage template as a text button whose highlight mirrors the template's own selected
 * flag. A click passes the template object to the listener. The adapter never changes the flags,
 * so the caller marks the chosen template and notifies for the highlight to move.
 */
package com.belnofen.my_ai.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.model.PuzzleTemplate;

import java.util.List;

/**
 * 拼图模板：名称按钮，选中的模板高亮。
 */
public class PuzzleTemplateAdapter extends RecyclerView.Adapter<PuzzleTemplateAdapter.ViewHolder> {

    public interface OnTemplateSelectedListener {
        void onTemplateSelected(PuzzleTemplate template);
    }

    private final List<PuzzleTemplate> templates;
    private OnTemplateSelectedListener listener;

    public PuzzleTemplateAdapter(List<PuzzleTemplate> templates) {
        this.templates = templates;
    }

    public void setOnTemplateSelectedListener(OnTemplateSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflated layout's root has to be a TextView, or the cast throws ClassCastException.
        return new ViewHolder((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_puzzle_template, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PuzzleTemplate template = templates.get(position);
        holder.name.setText(template.getName());
        // The highlight reads the model flag at bind time, so a change shows only after the caller
        // notifies the adapter.
        holder.name.setSelected(template.isSelected());
        holder.name.setOnClickListener(v -> {
            // The template is captured at bind time and given to the listener as is.
            if (listener != null) listener.onTemplateSelected(template);
        });
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(@NonNull TextView itemView) {
            super(itemView);
            name = itemView;
        }
    }
}
