/*
 * Shows a grid of attachments held in a LabeledItem list: detail holds the file extension, extra
 * the display name, subLabel a local file path and label the upload state, while checked items are
 * treated as recordings. Binding chooses between the record icon, a Glide thumbnail of the local
 * file and a per-type icon, then shows the upload-failed badge when label is "FAIL". The cancel
 * icon removes an item from the caller's list, deleting the local file first for checked items.
 * Tapping a checked item opens VoiceRecordDialog with its path and name.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.brirotro.edu.beans.LabeledItem;
import com.brirotro.edu.utils.VoiceRecordDialog;
import com.brirotro.skipsschool.R;

import java.io.File;
import java.util.List;

public class AttachmentGridAdapter extends RecyclerView.Adapter<AttachmentGridAdapter.AttachmentViewHolder> {
    /**
     * The caller's list; the cancel handler removes entries from it directly, so the owner sees
     * the removal too.
     */
    private List<LabeledItem> attachments;
    private Context context;

    //AttachmentGridAdapter constructor
    public AttachmentGridAdapter(Context context, List<LabeledItem> attachments) {
        this.attachments = attachments;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    //This method renders row data according to data at position
    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int position) {
        LabeledItem item = attachments.get(position);
        // detail is normalised to "" on the item itself, so the lower-casing switch below never
        // meets a null.
        if (item.detail == null) item.detail = "";
        holder.nameLabel.setText(item.extra);
        // Reset on every bind because holders are recycled; only the video branch turns it back
        // on.
        holder.videoContainer.setVisibility(View.GONE);
        if (item.checked) {
            holder.recordIcon.setVisibility(View.VISIBLE);
            // Clearing any pending Glide load first stops a thumbnail requested for this holder's
            // previous row from arriving after the image is emptied.
            Glide.clear(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
        }
        else {
            holder.recordIcon.setVisibility(View.GONE);
            // The lower-cased extension picks a fixed icon for documents, spreadsheets, slides and
            // text. Video extensions, and gif, get a thumbnail plus the video overlay, and any
            // other extension falls to the default branch.
            switch (item.detail.toLowerCase()) {
                case "pdf":
                    holder.thumbnail.setImageResource(R.drawable.ic_pdf);
                    break;
                case "doc":
                case "dot":
                case "docx":
                case "dotx":
                case "docm":
                case "dotm":
                    holder.thumbnail.setImageResource(R.drawable.ic_word);
                    break;
                case "xls":
                case "xlt":
                case "xla":
                case "xlsx":
                case "xltx":
                case "xlsm":
                case "xltm":
                case "xlam":
                case "xlsb":
                    holder.thumbnail.setImageResource(R.drawable.ic_excel);
                    break;
                case "ppt":
                case "pot":
                case "pps":
                case "ppa":
                case "pptx":
                case "potx":
                case "ppsx":
                case "ppam":
                case "pptm":
                case "potm":
                case "ppsm":
                    holder.thumbnail.setImageResource(R.drawable.ic_ppt);
                    break;
                case "txt":
                    holder.thumbnail.setImageResource(R.drawable.ic_text);
                    break;
                case "mp4":
                case "3gp":
                case "mkv":
                case "webm":
                case "flv":
                case "vob":
                case "gif":
                case "gifv":
                case "mng":
                case "avi":
                case "mov":
                case "qt":
                case "wmv":
                case "amv":
                case "m4p":
                case "m4v":
                case "mpg":
                case "mpeg":
                case "m2v":
                {
                    // subLabel is used as a local path. When the file exists, Glide decodes it as
                    // a bitmap sized to 400x400 and centre-cropped, with the unknown icon as
                    // placeholder and error image.
                    File thumb = new File(item.subLabel);
                    if (thumb.exists()) {
                        BitmapRequestBuilder<File, Bitmap> request = Glide.with(context).load(thumb).asBitmap();
                        request.override(400, 400);
                        request.centerCrop();
                        request.placeholder(R.drawable.ic_unkown);
                        request.error(R.drawable.ic_unkown);
                        request.animate(R.anim.fade_in);
                        request.into(holder.thumbnail);
                    }
                    else if (item.label.length()==0 || item.label.equals("FAIL")) {
                        BitmapRequestBuilder<File, Bitmap> request = Glide.with(context).load(thumb).asBitmap();
                        request.override(400, 400);
                        request.centerCrop();
                        request.placeholder(R.drawable.ic_unkown);
                        request.error(R.drawable.ic_unkown);
                        request.animate(R.anim.fade_in);
                        request.into(holder.thumbnail);
                    }
                    else holder.thumbnail.setImageResource(R.drawable.ic_unkown);
                    // Shown for every video extension, whichever thumbnail path was taken above.
                    holder.videoContainer.setVisibility(View.VISIBLE);
                }
                    break;
                default: {
                    // Same loading rules as the video branch, but a missing file with another
                    // label falls back to the generic image icon, and no video overlay is shown.
                    File thumb = new File(item.subLabel);
                    if (thumb.exists()) {
                        BitmapRequestBuilder<File, Bitmap> request = Glide.with(context).load(thumb).asBitmap();
                        request.override(400, 400);
                        request.centerCrop();
                        request.placeholder(R.drawable.ic_unkown);
                        request.error(R.drawable.ic_unkown);
                        request.animate(R.anim.fade_in);
                        request.into(holder.thumbnail);
                    }
                    else if (item.label.length()==0 || item.label.equals("FAIL")) {
                        BitmapRequestBuilder<File, Bitmap> request = Glide.with(context).load(thumb).asBitmap();
                        request.override(400, 400);
                        request.centerCrop();
                        request.placeholder(R.drawable.ic_unkown);
                        request.error(R.drawable.ic_unkown);
                        request.animate(R.anim.fade_in);
                        request.into(holder.thumbnail);
                    }
                    else holder.thumbnail.setImageResource(R.drawable.ic_image);
                }
            }

        }

        // Set on every bind so a recycled holder does not keep the badge of its previous row.
        if (item.label.equals("FAIL")) holder.uploadFailedIcon.setVisibility(View.VISIBLE);
        else holder.uploadFailedIcon.setVisibility(View.GONE);
    }

    //This method inflates a layout from xml and returns the holder
    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup
                                                              parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_attachment, parent, false);
        return new AttachmentViewHolder(view);
    }

    //Class to store rowlist item
    public class AttachmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameLabel;
        ImageView thumbnail, uploadFailedIcon, recordIcon, cancelButton;
        View videoContainer;

        //View holder is constructed with a view
        public AttachmentViewHolder(View v) {
            super(v);
            nameLabel = (TextView)v.findViewById(R.id.tv_attachment);
            thumbnail = (ImageView)v.findViewById(R.id.iv_attachment);
            videoContainer = v.findViewById(R.id.containerIsVideo);
            uploadFailedIcon = (ImageView)v.findViewById(R.id.iv_attachment_upload_failed);
            recordIcon = (ImageView)v.findViewById(R.id.ivRecord);
            cancelButton = (ImageView)v.findViewById(R.id.iv_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time; a row already being removed reports
                    // INVALID_POSITION and is skipped.
                    if (getAdapterPosition() == AdapterView.INVALID_POSITION) return;
                    // For a checked item the file at subLabel is deleted before the entry leaves
                    // the list; other items only lose their list entry.
                    if (attachments.get(getAdapterPosition()).checked) new File(attachments.get(getAdapterPosition()).subLabel).delete();
                    attachments.remove(getAdapterPosition());
                    // The notify call lets RecyclerView animate the removal and shift the
                    // following rows.
                    outerAdapter().notifyItemRemoved(getAdapterPosition());
                }
            });
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == AdapterView.INVALID_POSITION) return;
            // Only checked items react to a tap; the dialog gets the file path from subLabel and
            // the name from extra.
            if (!attachments.get(getAdapterPosition()).checked) return;
            new VoiceRecordDialog(context, attachments.get(getAdapterPosition()).subLabel, attachments.get(getAdapterPosition()).extra).show();
        }

        /**
         * Returns the enclosing adapter, because inside the anonymous cancel listener "this"
         * refers to the listener rather than the adapter.
         */
        final AttachmentGridAdapter outerAdapter() {
            return AttachmentGridAdapter.this;
        }
    }
}
