/*
 * Lists diary notes, called Complaint, showing a date, a description, a sender line, a closed
 * status and a direction arrow. isStaffView picks whose point of view the row takes: the text in
 * the sender line, whether the type line shows, and which way the arrow points. The author's
 * profile photo is loaded with Picasso into a circle, or set to the default photo when there is no
 * username. Taps pass the note, its position and the tapped view to an optional listener.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.Complaint;
import com.brirotro.edu.utils.CircleTransform;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class DiaryNoteAdapter extends RecyclerView.Adapter<DiaryNoteAdapter.DiaryNoteViewHolder> {

    private Context context;
    private List<Complaint> notes;
    private OnDiaryNoteClickListener listener;
    /**
     * Only set in the constructor, so every row of one adapter takes the same branch in
     * onBindViewHolder. The type line therefore stays hidden across recycling in staff mode.
     */
    private boolean isStaffView;

    public DiaryNoteAdapter(Context context, List<Complaint> notes, OnDiaryNoteClickListener listener, boolean isStaffView) {
        this.context = context;
        this.notes = notes;
        this.listener = listener;
        this.isStaffView = isStaffView;
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    @Override
    public void onBindViewHolder(DiaryNoteViewHolder holder, int position) {
        Complaint note = notes.get(position);

        holder.dateText.setText(note.date);
        holder.descriptionText.setText(note.description);
        // The closed status appears only when closedBy is non-empty. TextUtils.isEmpty treats null
        // and "" alike.
        holder.statusText.setVisibility(TextUtils.isEmpty(note.closedBy) ? View.GONE : View.VISIBLE);

        if (isStaffView) {
            // In staff view the sender line shows the note type instead of the student's name.
            holder.fromText.setText(note.typeText);
            holder.typeText.setVisibility(View.GONE);
            if (note.isFromParent) {
                holder.directionIcon.setImageResource(R.drawable.ic_outgoing_arrow_24dp);
            } else {
                holder.directionIcon.setImageResource(R.drawable.ic_incoming_arrow_24dp);
            }
        } else {
            holder.fromText.setText(note.studentName);
            holder.typeText.setText(note.typeText);
            // The arrow is mirrored between modes: a note from a parent points incoming here but
            // outgoing in staff view.
            if (note.isFromParent) {
                holder.directionIcon.setImageResource(R.drawable.ic_incoming_arrow_24dp);
            } else {
                holder.directionIcon.setImageResource(R.drawable.ic_outgoing_arrow_24dp);
            }
        }

        // Without a username a pending load is cancelled and the default photo is set directly,
        // so a recycled row does not keep or later get the previous note's picture.
        if (!TextUtils.isEmpty(note.addedByUsername)) {
            // Placeholder and error both use the default photo, so a failed load looks the same as
            // a missing one.
            RequestCreator request = Picasso.with(context).load(CommonUtils.getProfileImageUrl(note.addedByUsername));
            request.placeholder(R.drawable.ic_default_user_photo);
            request.error(R.drawable.ic_default_user_photo);
            request.transform(new CircleTransform());
            request.into(holder.typeIcon);
        } else {
            Picasso.with(context).cancelRequest(holder.typeIcon);
            holder.typeIcon.setImageResource(R.drawable.ic_default_user_photo);
        }

    }

    @Override
    public DiaryNoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.list_row_digital_diary_note_list, parent, false);
        return new DiaryNoteViewHolder(view, listener);
    }

    public class DiaryNoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView directionIcon;
        ImageView typeIcon;
        TextView fromText;
        TextView dateText;
        TextView typeText;
        TextView descriptionText;
        TextView statusText;

        private OnDiaryNoteClickListener listener;

        public DiaryNoteViewHolder(View view, OnDiaryNoteClickListener listener) {
            super(view);

            directionIcon = (ImageView) view.findViewById(R.id.ivDirection);
            typeIcon = (ImageView) view.findViewById(R.id.ivIcon);
            fromText = (TextView) view.findViewById(R.id.tvFrom);
            dateText = (TextView) view.findViewById(R.id.tvDate);
            typeText = (TextView) view.findViewById(R.id.tvType);
            descriptionText = (TextView) view.findViewById(R.id.tvDescription);
            statusText = (TextView) view.findViewById(R.id.tvStatus);

            this.listener = listener;

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener may be null, and then taps are ignored rather than throwing.
            if (getAdapterPosition() == RecyclerView.NO_POSITION || listener == null)
                return;

            listener.onDiaryNoteClick(notes.get(getAdapterPosition()), getAdapterPosition(), v);
        }
    }

    /**
     * The tapped row view is passed along with the note and its position.
     */
    public interface OnDiaryNoteClickListener {
        void onDiaryNoteClick(Complaint note, int position, View view);
    }
}
