/*
 * Binds a list of gallery categories to RecyclerView rows, each showing a title and a thumbnail
 * that Picasso loads asynchronously. Rows whose category has no image name show an empty-state
 * view instead of a thumbnail. Taps go through the view holder, which looks the tapped item up in
 * the adapter's list and passes it and its position to the listener the adapter was built with.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.GalleryCategory;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder>
{


    /**
     * The adapter keeps the list reference it was given, so the caller's later changes to that
     * list are what getItemCount, binding and clicks all read; the caller must notify the adapter
     * after changing it.
     */
    private List<GalleryCategory> items;
    private OnGalleryItemClickListener listener;
    private Context context;

    public interface OnGalleryItemClickListener  {
        public void onItemClick(GalleryCategory item , int position);
    }

    public GalleryAdapter(Context context , List<GalleryCategory> items , OnGalleryItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, int position) {

        GalleryCategory item = items.get(position);
        holder.title.setText(item.catName);
        holder.emptyView.setVisibility(View.GONE);
        // With no image name there is nothing to load, even when the category has a YouTube id,
        // because the thumbnail branch below is only reached for a non-empty image name.
        if(TextUtils.isEmpty(item.imageName)) {
            holder.emptyView.setVisibility(View.VISIBLE);
            // Holders are recycled, so a load started for this view's previous item could still
            // finish and overwrite the cleared image; cancelling it first keeps the empty row
            // blank.
            Picasso.with(context).cancelRequest(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
        } else {
            holder.emptyView.setVisibility(View.GONE);
            Log.e("onBindViewHolder: " , CommonUtils.galleryThumbUrlPrefix + item.imageName);

            // videos show their YouTube thumbnail, images the gallery thumbnail
            RequestCreator request = Picasso.with(context)
                    .load(TextUtils.isEmpty(item.youtubeId) ? CommonUtils.galleryThumbUrlPrefix + item.imageName : CommonUtils.getYoutubeThumbnailUrl(item.youtubeId));
            // The default image is shown while the download runs (placeholder) and stays if it
            // fails (error), so a row never shows a stale thumbnail from its previous binding.
            request.error(R.drawable.ic_gallery_default_image);
            request.placeholder(R.drawable.ic_gallery_default_image);
            request.into(holder.thumbnail);


        }
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_gallery_list, parent,false );
        return new GalleryViewHolder(v,listener);
    }


    public class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView title;
        View emptyView;
        ImageView thumbnail;
        private OnGalleryItemClickListener listener;


        public GalleryViewHolder(View view, OnGalleryItemClickListener listener) {
            super(view);
            emptyView = view.findViewById(R.id.noImagesView);
            title = view.findViewById(R.id.tvTitle);
            thumbnail = view.findViewById(R.id.ivThumbnail);

            this.listener = listener;
            view.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            // The position is NO_POSITION when the item was removed or the adapter changed and
            // layout has not caught up yet, and looking that up in the list would fail.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
             if(listener!=null)
                 listener.onItemClick(items.get(getAdapterPosition()),getAdapterPosition());

        }


    }



}
