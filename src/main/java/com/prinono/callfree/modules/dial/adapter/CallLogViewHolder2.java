/*
 * Row holder for a call history list item whose whole row opens CallLogActivity when tapped.
 * create inflates the layout, clears any tint on the icon and paints the divider and row
 * background from colour resources. Only then does it hand the view to the private constructor,
 * which attaches the click listener using the same Context.
 */
package com.prinono.callfree.modules.dial.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinono.callfree.modules.dial.CallLogActivity;
import com.textfun.text.free.call.R;

public final class CallLogViewHolder2 extends RecyclerView.ViewHolder {

    private CallLogViewHolder2(final Context context, View view) {
        super(view);

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, CallLogActivity.class);
                context.startActivity(intent);
            }
        });
    }

    public static CallLogViewHolder2 create(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.show_call_history_list_item, parent, false);
        ImageView iconView = (ImageView) view
                .findViewById(R.id.call_history_list_item_icon);
        // Clearing the filter removes any colour tint the layout put on the icon.
        iconView.clearColorFilter();
        view.findViewById(R.id.calllog_dividing_line)
                .setBackgroundColor(
                        context.getResources().getColor(
                                R.color.pick_line_color));
        view.findViewById(R.id.call_history_list_item_layout).setBackgroundColor(
                context.getResources().getColor(R.color.content_foreground_color)
        );

        return new CallLogViewHolder2(context, view);
    }

}
