/*
 * Lists syllabus file attachments with a title, uploader, date and an icon picked from the file
 * name's extension, and reports a tapped row's attachment and position to ContentClickListener.
 * The icon is chosen in two steps: a switch maps the lowercased extension to a type number, and a
 * second switch maps ranges of those numbers to the PDF, Word, Excel, PowerPoint, image, text or
 * unknown drawable.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.FileAttachment;
import com.brirotro.skipsschool.R;

import java.util.List;

public class SyllabusContentAdapter extends RecyclerView.Adapter<SyllabusContentAdapter.ContentViewHolder> {

    /**
     * Rows index straight into this list, both when binding and when a tap is reported.
     */
    List<FileAttachment> contents;

    private ContentClickListener listener;

    public SyllabusContentAdapter(Context context, List<FileAttachment> contents, ContentClickListener listener, boolean isPastSyllabus) {
        this.contents = contents;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ContentViewHolder holder, int position) {
        FileAttachment content = contents.get(position);

        holder.nameText.setText(content.title);
        holder.uploadedByText.setText(content.uploadedBy);
        holder.uploadedDateText.setText(content.date);

        // get extension from file name
        int index = content.fileName.lastIndexOf(".");
        // A name with no dot, such as "notes", has no extension and gets the unknown icon.
        if(index == -1)
            holder.fileTypeIcon.setImageResource(R.drawable.ic_unkown);
        else {
            // Takes everything after the last dot and lowercases it, so "Plan.Final.DOCX" yields
            // "docx". A name ending in a dot yields an empty string, which matches no case.
            String ext = content.fileName.substring(content.fileName.lastIndexOf(".") + 1).toLowerCase();
            // Stays -1 for any extension not listed, and the second switch sends -1 to the unknown
            // icon.
            int typeNumber = -1;
            // Each listed extension gets its own number, and the numbers are grouped so that each
            // family of extensions sits in one contiguous range.
            switch (ext){
                case "pdf":
                    typeNumber = 0;
                    break;
                case "doc":
                    typeNumber = 1 ;
                    break;
                case "dot":
                    typeNumber = 2 ;
                    break;
                case "docx":
                    typeNumber = 3 ;
                    break;
                case "dotx":
                    typeNumber = 4 ;
                    break;
                case "docm":
                    typeNumber = 5 ;
                    break;
                case "dotm":
                    typeNumber = 6 ;
                    break;
                case "xls":
                    typeNumber = 7 ;
                    break;
                case "xlt":
                    typeNumber = 8 ;
                    break;
                case "xla":
                    typeNumber = 9 ;
                    break;
                case "xlsx":
                    typeNumber = 10 ;
                    break;
                case "xltx":
                    typeNumber = 11 ;
                    break;
                case "xlsm":
                    typeNumber = 12 ;
                    break;
                case "xltm":
                    typeNumber = 13 ;
                    break;
                case "xlsb":
                    // xlsb takes 15 and xlam takes 14, out of listing order, but both fall inside
                    // the Excel range, so the icon is the same.
                    typeNumber = 15 ;
                    break;
                case "xlam":
                    typeNumber = 14 ;
                    break;
                case "ppt":
                    typeNumber = 16 ;
                    break;
                case "pot":
                    typeNumber = 17 ;
                    break;
                case "pps":
                    typeNumber = 18 ;
                    break;
                case "ppa":
                    typeNumber = 19 ;
                    break;
                case "pptx":
                    typeNumber = 20 ;
                    break;
                case "potx":
                    typeNumber = 21 ;
                    break;
                case "ppsx":
                    typeNumber = 22 ;
                    break;
                case "ppam":
                    typeNumber = 23 ;
                    break;
                case "pptm":
                    typeNumber = 24 ;
                    break;
                case "potm":
                    typeNumber = 25 ;
                    break;
                case "ppsm":
                    typeNumber = 26 ;
                    break;
                case "jpg":
                    typeNumber = 27 ;
                    break;
                case "jpeg":
                    typeNumber = 28 ;
                    break;
                case "png":
                    typeNumber = 29 ;
                    break;
                case "bmp":
                    typeNumber = 30 ;
                    break;
                case "tiff":
                    typeNumber = 31 ;
                    break;
                case "txt":
                    typeNumber = 32 ;
                    break;
                default:break;
            }
            // Continuing the example, "docx" became 3, which falls through to the Word icon.
            switch (typeNumber) {
                case 0:
                    holder.fileTypeIcon.setImageResource(R.drawable.ic_pdf);
                    break;
                case 1:
                // Cases 1 to 6 cover the Word extensions doc, dot, docx, dotx, docm and dotm.
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    holder.fileTypeIcon.setImageResource(R.drawable.ic_word);
                    break;
                // Cases 7 to 15 cover the nine Excel extensions.
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    holder.fileTypeIcon.setImageResource(R.drawable.ic_excel);
                    break;
                // Cases 16 to 26 cover the eleven PowerPoint extensions.
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                    holder.fileTypeIcon.setImageResource(R.drawable.ic_ppt);
                    break;
                // Cases 27 to 31 cover jpg, jpeg, png, bmp and tiff, so gif or tif stay -1 and get
                // the unknown icon.
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                    holder.fileTypeIcon.setImageResource(R.drawable.ic_image);
                    break;
                // Only txt maps here.
                case 32:
                    holder.fileTypeIcon.setImageResource(R.drawable.ic_text);
                    break;
                // Reached for -1, which means any unlisted extension.
                default:
                    holder.fileTypeIcon.setImageResource(R.drawable.ic_unkown);
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContentViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_syllabus_planner_content, parent, false), listener);
    }

    public class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView fileTypeIcon;
        TextView nameText;
        TextView uploadedByText;
        TextView uploadedDateText;

        ContentClickListener listener;

        public ContentViewHolder(View itemView, ContentClickListener listener) {
            super(itemView);

            fileTypeIcon    = itemView.findViewById(R.id.ivContentFileType);
            nameText        = itemView.findViewById(R.id.tvContentName);
            uploadedByText  = itemView.findViewById(R.id.tvUploadedBy);
            uploadedDateText= itemView.findViewById(R.id.tvUploadedDate);

            this.listener = listener;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A tap on a row with no adapter position is ignored.
            if(getAdapterPosition() == RecyclerView.NO_POSITION)
                return;

            // Passes the attachment as well as the position, so the listener need not index into
            // the list itself.
            listener.onContentClick(contents.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    /**
     * Receives each tapped attachment together with its row position.
     */
    public interface ContentClickListener {
        void onContentClick(FileAttachment content, int position);
    }
}
