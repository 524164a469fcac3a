/*
 * Lists placement specifications as expandable RecyclerView rows with a title, details, an HTML
 * summary of location, opening, package and date, a bulleted process and one button per
 * attachment. Each Placement's flagged field stores whether its row is expanded: a row tap tells
 * the listener, flips that field and asks for a rebind, and binding reads the field to show or
 * collapse the extra parts. Attachment buttons are rebuilt on each bind and report their clicks
 * with the placement and the pressed button.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirotro.edu.beans.Placement;
import com.brirotro.skipsschool.R;

import java.util.List;

public class SpecificationAdapter extends RecyclerView.Adapter<SpecificationAdapter.SpecificationViewHolder>
{

    /**
     * Package-private and shared with the inner view holder, which reads and mutates items in it
     * on click.
     */
    List<Placement>  specifications;
    private OnSpecificationClickListener listener;

    public interface OnSpecificationClickListener {
        void onItemClick(Placement jobDescription, int position);
        void onAttachmentClick(Placement jobDescription, AppCompatButton button);
    }

    public SpecificationAdapter(Context context, List<Placement> specificationList, OnSpecificationClickListener listener) {
        this.specifications = specificationList;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return specifications.size();
    }

    @Override
    public void onBindViewHolder(SpecificationViewHolder holder, int position) {

        final Placement placement = specifications.get(position);
        holder.title.setText(placement.title);
        holder.details.setText(placement.detail);

        // An opening of -1 means there is no opening to show; the notes view is hidden only when
        // every summary field is absent, including the process list.
        if(placement.location.isEmpty() && placement.opening==-1 && TextUtils.isEmpty(placement.packageName) && placement.placementDate.isEmpty() && placement.process.isEmpty())
            holder.notes.setVisibility(View.GONE);
        else {
            holder.notes.setVisibility(View.VISIBLE);
            holder.notes.setText(Html.fromHtml(buildDetailsHtml(placement)));
        }



        // The flagged state lives on the data item, not the holder, so it survives recycling and
        // each rebind restores the right expanded or collapsed look.
        if(placement.flagged) {
            //showing the details
            holder.details.setMaxLines(Integer.MAX_VALUE);
            holder.expandContainer.setVisibility(View.VISIBLE);
            holder.dropDownIcon.setRotation(180);
        } else {
            //hiding the details
            holder.details.setMaxLines(2);
            holder.expandContainer.setVisibility(View.GONE);
            holder.dropDownIcon.setRotation(0);
        }

        if(!placement.process.isEmpty()) {
            holder.processContainer.setVisibility(View.VISIBLE);
            // Each process step becomes a bullet line, so steps "A" and "B" give "• A\n• B".
            holder.process.setText("\u2022 "+TextUtils.join("\n\u2022 " , placement.process));
        } else {
            holder.processContainer.setVisibility(View.GONE);
        }

        if(placement.attachments!=null && !placement.attachments.isEmpty()) {
            // The holder is recycled, so buttons left from an earlier binding are removed before
            // the current placement's buttons are added; without that they would pile up.
            holder.attachmentContainer.setVisibility(View.VISIBLE);
            //initialize all attachments
            holder.attachmentsLayout.removeAllViews();
            for(Placement.PlacementAttachment attachment: placement.attachments) {
                AppCompatButton button = (AppCompatButton) LayoutInflater.from(holder.attachmentsLayout.getContext()).inflate(R.layout.layout_attachment_button , null);
                button.setText(attachment.fileName);
                // The attachment id is kept on the button so the listener can tell from the view
                // alone which attachment was pressed.
                button.setTag(attachment.attachmentId);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onAttachmentClick(placement , (AppCompatButton) view);
                    }
                });
                holder.attachmentsLayout.addView(button);
            }
        } else {
            holder.attachmentContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public SpecificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_jd_student, parent,false);
        return new SpecificationViewHolder(v, listener);
    }


    class SpecificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView dropDownIcon;
        TextView title;
        TextView details;
        TextView notes;
        TextView process;
        View attachmentContainer;
        LinearLayout attachmentsLayout;
        View expandContainer;
        View processContainer;

        OnSpecificationClickListener listener;

        public SpecificationViewHolder(View view, OnSpecificationClickListener listener) {
            super(view);
            dropDownIcon = view.findViewById(R.id.ivDropDown);
            title = view.findViewById(R.id.tvSpecification);
            details = view.findViewById(R.id.tvSpecificationDetails);
            notes = view.findViewById(R.id.tvNotes);
            process = view.findViewById(R.id.tvProcess);
            attachmentContainer = view.findViewById(R.id.attachmentContainer);
            processContainer = view.findViewById(R.id.containerProcess);
            attachmentsLayout = view.findViewById(R.id.llAttachments);
            expandContainer = view.findViewById(R.id.expandContainer);

            this.listener = listener;
            view.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            // The listener is called before the flag is flipped, so it sees the item's state as it
            // was before the tap.
            listener.onItemClick(specifications.get(getAdapterPosition()),getAdapterPosition());
            specifications.get(getAdapterPosition()).flagged = !specifications.get(getAdapterPosition()).flagged;
                // Rebinding this one row applies the new flagged value, changing max lines, the
                // expand container and the arrow rotation.
                notifyItemChanged(getAdapterPosition());

        }


    }

    /**
     * Each field adds a line only when present, and a "<br/>" goes before it only if some earlier
     * field was written; for example no location, opening 5 and package "P" give "<b>Opening:</b>
     * 5<br/><b>Package:</b> P" with no leading break. The process list is not part of this text.
     */
    private String buildDetailsHtml(Placement placement) {
        StringBuilder detailsBuilder = new StringBuilder();

        detailsBuilder.append(TextUtils.isEmpty(placement.location) ? "" : "<b>Location:</b> "+placement.location);
        detailsBuilder.append(placement.opening==-1 ? "" : (TextUtils.isEmpty(placement.location) ? "" : "<br/>")+"<b>Opening:</b> "+placement.opening);
        detailsBuilder.append(TextUtils.isEmpty(placement.packageName) ? "" : (TextUtils.isEmpty(placement.location) && placement.opening==-1 ? "" : "<br/>")+"<b>Package:</b> "+placement.packageName);
        detailsBuilder.append(TextUtils.isEmpty(placement.placementDate) ? "" : (TextUtils.isEmpty(placement.location) && placement.opening==-1 && TextUtils.isEmpty(placement.packageName) ? "" : "<br/>")+"<b>Placement Date:</b> "+placement.placementDate);

        return detailsBuilder.toString();
    }
}
