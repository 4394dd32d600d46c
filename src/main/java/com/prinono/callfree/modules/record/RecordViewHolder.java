/*
 * Wraps the data binding for one recording row and looks up its common views by id once. Holders
 * then reach them without searching on each bind. A view absent from a given layout leaves its
 * field null.
 */
package com.prinono.callfree.modules.record;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.textfun.text.free.call.R;

/**
 * The type parameter lets getBinding return the concrete binding class of the inflated layout.
 */
public class RecordViewHolder<T extends ViewDataBinding> extends RecyclerView.ViewHolder {

    public TextView dateText;
    public TextView durationText;
    public TextView totalTimeText;
    public TextView currentTimeText;
    public TextView expireText;
    public CheckBox favouriteCheck;
    public TextView nameText;
    public AppCompatCheckBox selectedCheck;

    private T binding;

    public RecordViewHolder(T binding) {
        // The binding's root becomes itemView, and every lookup below searches within it.
        super(binding.getRoot());
        View view = binding.getRoot();
        this.binding = binding;
        dateText = (TextView) view.findViewById(R.id.tv_date);
        durationText = (TextView) view.findViewById(R.id.tv_duration);
        totalTimeText = (TextView) view.findViewById(R.id.tv_total_time);
        currentTimeText = (TextView) view.findViewById(R.id.tv_current_time);
        expireText = (TextView) view.findViewById(R.id.tv_record_expire_mine);
        favouriteCheck = (CheckBox) view.findViewById(R.id.cb_favourite);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        ImageView tvEdit = (ImageView) view.findViewById(R.id.tv_edit);
        selectedCheck = (AppCompatCheckBox) view.findViewById(R.id.cb_selected);
    }

    public T getBinding() {
        return binding;
    }
}
