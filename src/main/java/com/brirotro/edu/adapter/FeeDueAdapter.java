/*
 * Lists students with fee dues, showing name, roll number, due date and fee type, plus a checkbox
 * whose state is kept in each FeeDue's index field. A row tap opens FeesDetailActivity for that
 * student when the network is available. The bulk methods rewrite index across the whole list and
 * then rebind all rows. getSelectedKeys collects the checked rows as fee-structure and student
 * keys.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brirotro.edu.activity.FeesDetailActivity;
import com.brirotro.edu.beans.FeeDue;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;
import java.util.List;

public class FeeDueAdapter extends RecyclerView.Adapter<FeeDueAdapter.FeeDueViewHolder> {

    /**
     * Package-private and read by the holder's listeners through getOuterAdapter.
     */
    List<FeeDue> fees;
    private Context context;
    private String rollNoLabel;

    public FeeDueAdapter(Context context, List<FeeDue> fees, String rollNoLabel) {
        this.fees = fees;
        this.context = context;
        this.rollNoLabel = rollNoLabel;

    }

    @Override
    public void onBindViewHolder(FeeDueViewHolder holder, int position) {
        FeeDue fee = fees.get(position);

        holder.nameText.setText(fee.firstName + " " + fee.lastName);
        // rollNoLabel is supplied by the caller and put before the roll number, as in "Roll: 12".
        holder.rollNoText.setText(rollNoLabel + ": " + fee.rollNumber);
        holder.dueDateText.setText("Due: " + fee.dueDate);
        holder.feeNameText.setText(fee.feesTypeName);

        // index is a three-state flag: -1 hides the checkbox, 0 shows it unchecked and 1 shows it
        // checked. Any other value leaves the recycled checkbox as it was.
        if (fee.index == -1) {
            holder.checkBox.setVisibility(View.GONE);
        } else if (fee.index == 0) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(false);
        } else if (fee.index == 1) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(true);
        }

    }

    @Override
    public int getItemCount() {
        return fees.size();
    }

    @Override
    public FeeDueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.list_row_student_search_by_due, parent, false);
        return new FeeDueViewHolder(view);
    }

    public class FeeDueViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView rollNoText;
        TextView dueDateText;
        TextView feeNameText;
        AppCompatCheckBox checkBox;

        public FeeDueViewHolder(View view) {
            super(view);

            nameText = (TextView) view.findViewById(R.id.tvName);
            rollNoText = (TextView) view.findViewById(R.id.tvRollNo);
            dueDateText = (TextView) view.findViewById(R.id.tvDueDate);
            feeNameText = (TextView) view.findViewById(R.id.tvFeeName);
            checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkbox);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    // Without a network connection, a toast is shown and the detail screen is not
                    // opened.
                    if (!CommonUtils.isNetworkAvailable(context)) {
                        CommonUtils.showNoInternetToast(context);
                        return;
                    }

                    Intent intent = new Intent(context, FeesDetailActivity.class);
                    // The detail screen gets the row's userId under the "Student_id" key.
                    intent.putExtra("Student_id", getOuterAdapter().fees.get(getAdapterPosition()).userId);

                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;

                    // Writes the checkbox state back to the model, so it survives recycling and is
                    // seen by getSelectedKeys.
                    getOuterAdapter().fees.get(getAdapterPosition()).index = isChecked ? 1 : 0;
                }
            });
        }

        private FeeDueAdapter getOuterAdapter() {
            return FeeDueAdapter.this;
        }
    }

    /**
     * Only 0 becomes 1, and every other value becomes 0. So -1 turns into 0 and shows an unchecked
     * box, 0 turns into 1, and 1 turns into 0.
     */
    public void toggleAllSelection() {
        for (FeeDue feeDue : fees)
            feeDue.index = feeDue.index == 0 ? 1 : 0;
        notifyItemRangeChanged(0, fees.size());
    }

    /**
     * Passing true shows every checkbox unchecked (index 0). Passing false hides them all (index
     * -1). Either way, earlier checks are cleared.
     */
    public void selectAll(boolean select) {
        int selectNumber = select ? 0 : -1;
        for (FeeDue feeDue : fees)
            feeDue.index = selectNumber;
        notifyItemRangeChanged(0, fees.size());
    }


    /**
     * Only rows with index 1 are returned, each as feesStructureId, an underscore and studentId.
     * For example, 12 and 345 give "12_345". An empty list gives an empty result.
     */
    public List<String> getSelectedKeys() {
        List<String> data = new ArrayList<>();
        for (FeeDue fee : fees) {
            if (fee.index == 1)
                data.add(fee.feesStructureId + "_" + fee.studentId);
        }
        return data;
    }
}
