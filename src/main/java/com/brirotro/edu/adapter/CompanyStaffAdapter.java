/*
 * Lists companies with a name, an optional industry line, a logo loaded by Picasso and a red or
 * green status badge. Taps on a row or on its follow-up text are reported through
 * OnCompanyStaffClickListener. The holder is an inner class, so its click handlers look the
 * company up in the adapter's current list by adapter position instead of keeping their own copy.
 * Binding also consumes a company's selected flag and sends that row a single synthetic press.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.Company;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.skipsschool.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class CompanyStaffAdapter extends RecyclerView.Adapter<CompanyStaffAdapter.CompanyStaffViewHolder> {

    List<Company> companies;
    private Context context;
    private OnCompanyStaffClickListener listener;

    public CompanyStaffAdapter(Context context, List<Company> companies, OnCompanyStaffClickListener listener) {
        this.context = context;
        this.companies = companies;
        this.listener = listener;
    }

    @Override
    public CompanyStaffViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_company_staff, parent, false);
        return new CompanyStaffViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(CompanyStaffViewHolder holder, int position) {
        Company company = companies.get(position);

        holder.titleText.setText(company.name);

        // industry is a collection whose entries are joined with " ,", so ["a", "b"] shows as "a
        // ,b" after the bold label.
        if (company.industry.isEmpty()) {
            holder.industryText.setVisibility(View.GONE);
        } else {
            holder.industryText.setVisibility(View.VISIBLE);
            holder.industryText.setText(
                    Html.fromHtml("<b>Industry:</b> " + TextUtils.join(" ,", company.industry)));
        }

        // A recycled row may still have a load pending for an earlier company. The else branch
        // cancels it so the placeholder is not overwritten. The load branch resizes to 48 by 48,
        // center-crops and applies a CircleTransform, showing the placeholder while loading and on
        // error.
        if (!TextUtils.isEmpty(company.logoUrl)) {
            // Removes any color filter left on the recycled view before the new logo arrives.
            holder.logoView.clearColorFilter();
            RequestCreator request = Picasso.with(context).load(company.logoUrl);
            request.resize(48, 48);
            request.centerCrop();
            request.placeholder(R.drawable.ic_dashboard_placement_poster);
            request.error(R.drawable.ic_dashboard_placement_poster);
            request.transform(new CircleTransform());
            request.into(holder.logoView);
        } else {
            Picasso.with(context).cancelRequest(holder.logoView);
            holder.logoView.setImageResource(R.drawable.ic_dashboard_placement_poster);
        }

        // Only status 0 reads INACTIVE. Every other value, including negatives, reads ACTIVE.
        if (company.status == 0) {
            holder.statusText.setBackgroundResource(R.drawable.rounded_corner_red_background);
            holder.statusText.setText(Html.fromHtml("<b>Status: </b>INACTIVE"));
        } else {
            holder.statusText.setBackgroundResource(R.drawable.rounded_corner_green_background);
            holder.statusText.setText(Html.fromHtml("<b>Status: </b>ACTIVE"));
        }

        // A selected item gets a one-time press event on its row
        if (company.selected) {
            // Cleared before dispatch, so later rebinds of this row do not press it again. Only
            // ACTION_DOWN at (0, 0) is sent, and the pooled event is recycled right after.
            company.selected = false;
            MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), 0L, MotionEvent.ACTION_DOWN, 0, 0, 0);
            holder.itemView.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Override
    public int getItemCount() {
        return companies.size();
    }

    class CompanyStaffViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView logoView;
        TextView titleText, statusText, industryText, followUpText;
        OnCompanyStaffClickListener listener;

        public CompanyStaffViewHolder(View view, OnCompanyStaffClickListener listener) {
            super(view);

            logoView = (ImageView) view.findViewById(R.id.iv);
            titleText = (TextView) view.findViewById(R.id.tvTitle);
            industryText = (TextView) view.findViewById(R.id.tvIndustry);
            followUpText = (TextView) view.findViewById(R.id.tvFollowUp);
            statusText = (TextView) view.findViewById(R.id.tvStatus);

            this.listener = listener;
            view.setOnClickListener(this);
            followUpText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is NO_POSITION while the item is being removed or the adapter
                    // is updating. The tap is dropped then instead of indexing the list with -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    CompanyStaffViewHolder.this.listener.onFollowUpClick(companies.get(getAdapterPosition()), getAdapterPosition());
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Same guard as the follow-up handler. The listener must be non-null, since it is
            // called without a check.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            listener.onItemClick(companies.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    /**
     * Both callbacks receive the company and its adapter position at the moment of the tap.
     */
    public interface OnCompanyStaffClickListener {
        void onItemClick(Company company, int position);
        void onFollowUpClick(Company company, int position);
    }
}
