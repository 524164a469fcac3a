/*
 * Binds quiz image attachments into rows, loading each attachment's path with Picasso, and passes
 * a tapped row's attachment and position to an optional ImageClickListener.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brirotro.edu.beans.QuizData.QuizAttachment;
import com.brirotro.skipsschool.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ImageGalleryAdapter extends RecyclerView.Adapter<ImageGalleryAdapter.ImageViewHolder> {
    private List<QuizAttachment> items;
    private Context context;
    private ImageClickListener listener;

    public ImageGalleryAdapter(Context context, List<QuizAttachment> items, ImageClickListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        QuizAttachment item = items.get(position);
        // A null entry cancels any pending Picasso load aimed at this recycled view, so an earlier
        // request cannot fill it later, and shows the default gallery drawable instead. Otherwise
        // the same drawable serves as the placeholder while loading and as the image if loading
        // fails.
        if(item == null) {
            Picasso.with(context).cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.ic_dashboard_gallery_blue);
        } else
            Picasso.with(context).load(item.getPath()).placeholder(R.drawable.ic_dashboard_gallery_blue).error(R.drawable.ic_dashboard_gallery_blue).into(holder.imageView);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.exam_question_images, parent, false);
        return new ImageViewHolder(view);
    }

    public interface ImageClickListener {
        void onImageClick(QuizAttachment item, int position);
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView imageView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image_gallery);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Ignores taps on a row with no adapter position, such as one being removed.
            if(getAdapterPosition() == RecyclerView.NO_POSITION)
                return;

            // The listener may be null, in which case taps do nothing.
            if(listener != null)
                listener.onImageClick(items.get(getAdapterPosition()), getAdapterPosition());
        }
    }
}
