/*
 * RecyclerView adapter that shows groups as radio-button rows. The public selection field holds
 * the chosen group_id, not a list position. Checking any row stores that row's id and rebinds
 * every row, so only the row whose id matches stays checked.
 */
package com.daldaren.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldaren.android.R;
import com.daldaren.android.models.CompanyGroups;

import java.util.List;

public class SortActivityGroupAdapter extends RecyclerView.Adapter<SortActivityGroupAdapter.Holder> {

    private List<CompanyGroups> groups;
    public int selection;

    public SortActivityGroupAdapter(List<CompanyGroups> groups, int currentSelection) {
        this.groups = groups;
        this.selection = currentSelection;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grouprow, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        CompanyGroups item = groups.get(position);
        holder.groupNameTextView.setText(item.name);
        // The old listener is removed before setChecked. Otherwise setting the state on a recycled
        // holder would fire the previous row's listener, change selection and call
        // notifyDataSetChanged during binding.
        holder.radioButton.setOnCheckedChangeListener(null);
        holder.radioButton.setChecked(selection == item.group_id);
        holder.radioButton.setOnCheckedChangeListener(getRadioButtonSelectionListener(item.group_id));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    private CompoundButton.OnCheckedChangeListener getRadioButtonSelectionListener(final int group_id) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is not tested. For example, with selection 3, tapping group 7 stores
                // 7, and the rebind unchecks group 3's row and checks group 7's row.
                selection = group_id;
                notifyDataSetChanged();
            }
        };
    }

    protected static class Holder extends RecyclerView.ViewHolder {
        TextView groupNameTextView;
        RadioButton radioButton;

        protected Holder(View itemView) {
            super(itemView);
            // The views are looked up once per holder and reused on every bind.
            groupNameTextView = itemView.findViewById(R.id.tv);
            radioButton = itemView.findViewById(R.id.rb);
        }
    }

}
