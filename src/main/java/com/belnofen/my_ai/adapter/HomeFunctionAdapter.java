/*
 * Binds HomeFunction items to grid cells with an icon and a name, and reports the clicked item's
 * FunctionType to an optional listener. The list is kept by reference, so changes the caller makes
 * show only after it notifies the adapter.
 */
package com.belnofen.my_ai.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.model.HomeFunction;

import java.util.List;

/**
 * 首页工具格子：图标 + 名称，点击时交出该项的 {@link HomeFunction.FunctionType}。
 */
public class HomeFunctionAdapter extends RecyclerView.Adapter<HomeFunctionAdapter.ViewHolder> {

    public interface OnFunctionClickListener {
        void onFunctionClick(HomeFunction.FunctionType type);
    }

    private final List<HomeFunction> functions;
    private OnFunctionClickListener listener;

    public HomeFunctionAdapter(List<HomeFunction> functions) {
        this.functions = functions;
    }

    public void setOnFunctionClickListener(OnFunctionClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_home_function, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HomeFunction function = functions.get(position);
        // getIconRes holds a drawable resource id, so the resource is loaded by id here.
        holder.icon.setImageResource(function.getIconRes());
        // getName returns a ready string, so no resource lookup happens here.
        holder.name.setText(function.getName());
        // The listener is read at click time, so it may be set after binding; a click with no
        // listener does nothing. The item itself is captured at bind time.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onFunctionClick(function.getType());
        });
    }

    @Override
    public int getItemCount() {
        return functions.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.home_function_icon);
            name = itemView.findViewById(R.id.home_function_name);
        }
    }
}
