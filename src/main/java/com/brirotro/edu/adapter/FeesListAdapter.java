/*
 * Shows fee payments as cards. Pending fees are coloured by whether their due date is still ahead,
 * and paid fees show receipt, transaction and comment details. Unless readOnly is set, the first
 * tap on an unpaid row starts a contextual action mode on the hosting FeesListActivity, and later
 * taps toggle rows in and out of the selection. The adapter keeps a running count and amount in
 * step with the selected flags stored on the FeePayment objects themselves. getSelectedItems
 * rescans the list for those flags, and clearSelection resets the flags and counters together.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.activity.FeesListActivity;
import com.brirotro.edu.beans.FeePayment;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FeesListAdapter extends RecyclerView.Adapter<FeesListAdapter.FeesViewHolder> {
    List<FeePayment> items;
    private Context context;
    private ActionMode.Callback actionCallback;
    /**
     * Fixed at construction. Each holder reads it when created to decide whether to attach click
     * listeners, and binds read it to decide whether to show the checkbox.
     */
    private boolean readOnly = false;

    private int overdueColor, pendingColor, paidColor;
    private String currencySymbol;
    /**
     * Parses due dates written as day-month-year with dashes, and is also used to decide the
     * pending colour.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Taken once when the adapter is built, so every pending card is compared against that moment,
     * not against the time of each bind.
     */
    private Date today;

    /**
     * True from the first selecting tap until clearSelection runs. While true, taps toggle rows
     * instead of starting a new action mode.
     */
    private boolean selectionActive = false;
    private int selectedCount = 0;
    /**
     * Sum of Float.parseFloat(feesTotal) over the selected rows, adjusted on each toggle.
     */
    private float selectedAmount = 0;
    /**
     * The mode returned when selection started. It stays null until the first selecting tap.
     */
    private ActionMode actionMode;

    public FeesListAdapter(Context context, List<FeePayment> items, ActionMode.Callback actionCallback,
                           boolean readOnly) {
        this.items = items;
        this.context = context;
        this.actionCallback = actionCallback;
        this.readOnly = readOnly;

        overdueColor = this.context.getResources().getColor(R.color.orange);
        pendingColor = this.context.getResources().getColor(R.color.fees_status_pending);
        paidColor =  this.context.getResources().getColor(R.color.fees_status_paid);
        currencySymbol = this.context.getString(R.string.rupees_symbol);
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        today = CommonUtils.getTodayDate();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Safe to call before any selection, since nothing has been started then.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public float getSelectedAmount() {
        return selectedAmount;
    }
    /**
     * Walks the whole list and returns the selected rows in list order. The result is empty when
     * nothing is selected.
     */
    public List<FeePayment> getSelectedItems() {
        List<FeePayment> selectedItems = new ArrayList<>();
        for(FeePayment item : items) {
            if(item.selected)
                selectedItems.add(item);
        }
        return selectedItems;
    }

    @Override
    public FeesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_fees, parent, false);
        return new FeesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FeesViewHolder holder, int position) {
        FeePayment feePayment = items.get(position);

        // An isPaid value other than 0 or 1 matches neither case, so the card keeps the status
        // views from its recycled holder.
        switch (feePayment.isPaid) {
            case 0: //pending
                holder.transactionIdView.setVisibility(View.GONE);
                holder.paymentTypeView.setVisibility(View.GONE);
                holder.commentsView.setVisibility(View.GONE);
                holder.statusView.setText("PENDING");
                //set card background color
                try {
                    // A due date after today gives pendingColor, and one on or before today gives
                    // overdueColor. If the date cannot be parsed, the card keeps the colour from
                    // its previous bind.
                    holder.cardView.setCardBackgroundColor(today.before(dateFormat.parse(feePayment.dueDate)) ? pendingColor : overdueColor);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Only pending rows in an editable list get a checkbox, and its state mirrors the
                // item's selected flag.
                if (!readOnly) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.setChecked(feePayment.selected);
                }
                else {
                    holder.checkBox.setVisibility(View.GONE);
                }
                holder.dueDate.setText("Due date: " + feePayment.dueDate);
                break;
            case 1: //paid
                if (!TextUtils.isEmpty(feePayment.transactionNo)) {
                    holder.transactionIdView.setVisibility(View.VISIBLE);
                    // The match ignores case, so "DD", "Cheque" and "ONLINE" all get their labels.
                    // Any other type shows the bare transaction number.
                    switch (feePayment.paymentType.toLowerCase()) {
                        case "dd":
                            holder.transactionIdView.setText("DD No.: " + feePayment.transactionNo);
                            break;
                        case "cheque":
                            holder.transactionIdView.setText("CHEQUE No.: " + feePayment.transactionNo);
                            break;
                        case "online": holder.transactionIdView.setText("ORDER ID: " + feePayment.transactionNo);
                            break;
                        default:
                            holder.transactionIdView.setText(feePayment.transactionNo);
                            break;
                    }
                }
                else
                    holder.transactionIdView.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(feePayment.comment)) {
                    holder.commentsView.setText("Comment: " + feePayment.comment);
                    holder.commentsView.setVisibility(View.VISIBLE);
                }
                else
                    holder.commentsView.setVisibility(View.GONE);

                holder.cardView.setCardBackgroundColor(paidColor);
                holder.statusView.setText(feePayment.paymentType);
                holder.checkBox.setVisibility(View.GONE);
                holder.dueDate.setText("Paid date: " + feePayment.paidDate);
                // In this case the payment-type view holds the receipt id, while statusView above
                // shows the payment type.
                holder.paymentTypeView.setText(feePayment.receiptId);
                holder.paymentTypeView.setVisibility(View.VISIBLE);
                break;
        }
        holder.title.setText(feePayment.feesTypeName);
        // feesTotal "1500" is shown as the currency symbol followed by " 1500.0", since a float
        // always prints with at least one decimal place.
        holder.amountView.setText(currencySymbol + " " + Float.parseFloat(feePayment.feesTotal));
    }

    /**
     * Resets the flags and both counters and redraws all rows. It does not end the action mode,
     * which finishActionMode does.
     */
    public void clearSelection() {
        for(FeePayment payment : items) {
            if(payment.selected)
                payment.selected = false;
        }
        notifyDataSetChanged();
        selectionActive = false;
        selectedCount = 0;
        selectedAmount = 0;
    }
    public void updateItems(List<FeePayment> items) {
        // When the new list is longer, a range change covering all of its positions is posted.
        // Otherwise the whole data set is refreshed.
        boolean animate = this.items.size() < items.size();
        this.items = items;
        if(animate)
            notifyItemRangeChanged(0, items.size());
        else
            notifyDataSetChanged();
    }

    /**
     * Called when a view created by this adapter has been attached to a window.
     * <p>
     * <p>This can be used as a reasonable signal that the view is about to be seen
     * by the user. If the adapter previously freed any resources in
     * {@link #onViewDetachedFromWindow(RecyclerView.ViewHolder)}
     * those resources should be restored here.</p>
     *
     * @param holder Holder of the view being attached
     */
    @Override
    public void onViewAttachedToWindow(FeesViewHolder holder) {
        // Only delegates to the superclass and adds nothing for this adapter.
        super.onViewAttachedToWindow(holder);
    }

    public class FeesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title, dueDate, statusView, amountView, paymentTypeView, transactionIdView, commentsView;
        CardView cardView;
        AppCompatCheckBox checkBox;

        public FeesViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tvTitle);
            dueDate = (TextView) itemView.findViewById(R.id.tvDueDate);
            statusView = (TextView) itemView.findViewById(R.id.tvFeeStatus);
            amountView = (TextView) itemView.findViewById(R.id.tvAmount);
            paymentTypeView = (TextView) itemView.findViewById(R.id.tvFeePaymentType);
            transactionIdView = (TextView) itemView.findViewById(R.id.tvTransactionId);
            commentsView = (TextView) itemView.findViewById(R.id.tvComments);
            cardView = (CardView) itemView.findViewById(R.id.cardViewFeesRow);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.checkBox);

            // In a read-only list neither the row nor the checkbox reacts to taps. The checkbox
            // and the row share one handler, so tapping either behaves the same.
            if (!readOnly) {
                checkBox.setOnClickListener(this);
                itemView.setOnClickListener(this);
            } else {
                checkBox.setOnClickListener(null);
                itemView.setOnClickListener(null);
            }
        }

        @Override
        public void onClick(View v) {
            if(getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            //if paid, then return
            if (items.get(getAdapterPosition()).isPaid == 1)
                return;
            //if selection is active
            if (selectionActive) {
                //only unpaid fees can be toggled
                if (items.get(getAdapterPosition()).isPaid == 0) {
                    //if previously selected the item, means now remove from selection state
                    if (items.get(getAdapterPosition()).selected) {
                        // For example, with a 1000 row and a 500 row selected (count 2, amount
                        // 1500), deselecting the 500 row leaves count 1 and amount 1000.
                        selectedCount--;
                        selectedAmount -= Float.parseFloat(items.get(getAdapterPosition()).feesTotal);
                    }
                    else {
                        selectedCount++;
                        selectedAmount += Float.parseFloat(items.get(getAdapterPosition()).feesTotal);
                    }
                    //set not selection state
                    items.get(getAdapterPosition()).selected = !items.get(getAdapterPosition()).selected;
                    // Invalidating makes the action mode run its prepare step again through the
                    // callback, so it can show the new count and amount.
                    actionMode.invalidate();
                }
            }
            else {//if not active -> start selectionMode
                // The first tap selects the row and opens the action mode. The context must be a
                // FeesListActivity, or the cast below throws.
                selectedCount++;
                items.get(getAdapterPosition()).selected = true;
                selectedAmount += Float.parseFloat(items.get(getAdapterPosition()).feesTotal);
                actionMode = ((FeesListActivity) context).startSupportActionMode(actionCallback);
                selectionActive = true;
            }
            //update ui
            notifyItemChanged(getAdapterPosition());
        }
    }
}
