/*
 * Lists staff with full name, phone, email and a Picasso-loaded profile photo whose ring
 * background shows active or inactive status, and narrows the list by name through a Filterable
 * filter. allStaff keeps the full list while shownStaff holds what is displayed. Binding, item
 * count and clicks all read shownStaff, and the filter replaces it. Both fields start as the same
 * list passed to the constructor.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.brirotro.edu.beans.StaffProfile;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.util.ArrayList;
import java.util.List;

public class StaffListAdapter extends RecyclerView.Adapter<StaffListAdapter.StaffListViewHolder> implements Filterable {

    private List<StaffProfile> allStaff, shownStaff;
    private Context context;
    /**
     * Built on the first getFilter call and reused afterwards, so all filtering goes through one
     * instance.
     */
    private StaffFilter cachedFilter;
    private OnStaffClickListener listener;

    public StaffListAdapter(Context context, List<StaffProfile> staff, OnStaffClickListener listener) {
        this.context = context;
        allStaff = staff;
        shownStaff = staff;
        this.listener = listener;
    }

    @Override
    public StaffListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_staff_list, parent, false);
        return new StaffListViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(StaffListViewHolder holder, int position) {
        StaffProfile staff = shownStaff.get(position);

        holder.nameText.setText(staff.firstName + " " + staff.lastName);

        // Null or empty values show N/A rather than a blank label, and the email line below does
        // the same.
        if (TextUtils.isEmpty(staff.phoneNo))
            holder.phoneText.setText("Phone: N/A");
        else
            holder.phoneText.setText("Phone: " + staff.phoneNo);

        if (TextUtils.isEmpty(staff.email))
            holder.emailText.setText("Email: N/A");
        else
            holder.emailText.setText("Email: " + staff.email);

        // The photo URL comes from CommonUtils using userName. The placeholder shows while loading
        // and on error, and into replaces any earlier request for the same view, so a recycled row
        // does not show an older photo.
        RequestCreator request = Picasso.with(context).load(CommonUtils.getProfileImageUrl(staff.userName));
        request.placeholder(R.drawable.ic_default_user_photo);
        request.error(R.drawable.ic_default_user_photo);
        request.transform(new CircleTransform());
        request.into(holder.photoView);
        // status true gives the active ring and false the inactive one, drawn as the view's
        // background behind the photo.
        holder.photoView.setBackgroundResource(staff.status ? R.drawable.circle_staff_active_stroke : R.drawable.circle_staff_inactive_stroke);
    }

    @Override
    public int getItemCount() {
        return shownStaff.size();
    }

    @Override
    public Filter getFilter() {
        if (cachedFilter == null)
            cachedFilter = new StaffFilter();

        return cachedFilter;
    }

    public class StaffListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView photoView;
        TextView nameText, phoneText, emailText;

        public StaffListViewHolder(View view, OnStaffClickListener listener) {
            super(view);

            photoView = (ImageView) view.findViewById(R.id.ivProfileImage);
            nameText = (TextView) view.findViewById(R.id.tvName);
            phoneText = (TextView) view.findViewById(R.id.tvPhoneNo);
            emailText = (TextView) view.findViewById(R.id.tvEmail);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reads the adapter's listener field, because the holder does not store the
            // constructor argument. The item is taken from shownStaff, so it matches the filtered
            // position.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (listener != null)
                listener.onItemClick(shownStaff.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    private class StaffFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                ArrayList<StaffProfile> filterList = new ArrayList<StaffProfile>();
                for (int i = 0; i < allStaff.size(); i++) {
                    // Case-insensitive substring match on the first name, the last name, or the
                    // two joined by a space. A query spanning the space, such as "a b", matches a
                    // first name ending in "a" followed by a last name starting with "b".
                    if ((allStaff.get(i).firstName.toLowerCase()).contains(constraint.toString().toLowerCase()) ||
                            (allStaff.get(i).lastName.toLowerCase()).contains(constraint.toString().toLowerCase()) ||
                            (allStaff.get(i).firstName + " " + allStaff.get(i).lastName).toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filterList.add(allStaff.get(i));
                    }
                }
                filterResults.count = filterList.size();
                filterResults.values = filterList;
            } else {
                filterResults.count = allStaff.size();
                filterResults.values = allStaff;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swaps in the result and redraws every row. Positions taken before the swap no longer
            // refer to the same staff.
            shownStaff = (ArrayList<StaffProfile>) results.values;
            notifyDataSetChanged();
        }
    }

    public interface OnStaffClickListener {
        void onItemClick(StaffProfile staff, int position);
    }
}
