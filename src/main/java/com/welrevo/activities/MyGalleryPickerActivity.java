/*
 * Builds a media picker screen that groups the device's images, and optionally videos, into folder
 * albums from MediaStore and returns the paths the user picks to the calling activity. The screen
 * has three stacked states, chosen by setMode: an album grid, an image grid for one album, and a
 * full-screen pager. Back steps through them in reverse order. Picking works two ways: a long
 * press starts a contextual action mode for multi-select, tracked by SelectionCallback, while the
 * pager's done button returns only the current page. Both paths end in returnSelected, which sets
 * the result intent and finishes. A camera menu item captures a new photo into DCIM and reloads
 * the gallery afterwards.
 */
package com.welrevo.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.picker.PickerAnimResIds;
import app.picker.PickerDrawableResIds;
import app.picker.PickerLayoutResIds;
import app.picker.PickerMenuResIds;
import app.picker.PickerStringResIds;
import app.picker.PickerViewIds;
import app.picker.model.Album;
import app.picker.model.Image;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import com.brirotro.edu.utils.TouchImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyGalleryPickerActivity extends AppCompatActivity {

    /**
     * Screen states stored in mode; each deeper state is entered from the one before it and left
     * again by onBackPressed.
     */
    private static final int ALBUM_MODE = 0;
    private static final int LIST_MODE = 1;
    private static final int VIEW_PAGER_MODE = 2;

    //images only, without the image/video toggle
    private static final int MEDIA_IMAGES_ONLY = 0;
    //images shown, videos available through the toggle
    private static final int MEDIA_IMAGES = 1;
    private static final int MEDIA_VIDEOS = 2;

    /**
     * Request codes that tell camera results and storage permission results apart in their
     * callbacks.
     */
    private static final int CAMERA_REQUEST_CODE = 7;
    private static final int READ_STORAGE_REQUEST_CODE = 1;

    /**
     * Current screen state, one of the three mode constants; always written through setMode so the
     * views and menu items match it.
     */
    int mode = 0;
    Toolbar toolbar;
    ActionBar actionBar;
    RecyclerView albumRecycler, imageRecycler;
    ViewPager viewPager;
    TextView emptyText;

    Context context;

    List<Album> albums;
    /**
     * Scratch list that loadGallery rebuilds for each folder it reads; each album keeps its own
     * list, so replacing this field leaves earlier albums intact.
     */
    List<Image> images = new ArrayList<>();
    /**
     * Album lists for the two media kinds, filled by loadGallery; the album grid shows one of them
     * and refreshList swaps between them when the image/video toggle is pressed.
     */
    List<Album> allImages = new ArrayList<>();
    List<Album> allVideos = new ArrayList<>();

    AlbumAdapter albumAdapter;
    ImageAdapter imageAdapter;
    private PagerAdapter pagerAdapter;

    /**
     * True while the contextual action mode is open; set in onCreateActionMode and cleared in
     * onDestroyActionMode, and it decides whether a tap on a grid cell selects it or opens the
     * pager.
     */
    boolean inSelectionMode = false;
    //max selection limit value set from client activity
    int maxSelectionLimit = -1;
    int mediaType = MEDIA_IMAGES_ONLY;
    /**
     * Largest video size in bytes that may be picked; -1 turns the check off, and it is only
     * applied while videos are shown.
     */
    long videoSizeLimit = -1;

    /**
     * Menu items found in onCreateOptionsMenu; they are null until the options menu has been
     * created.
     */
    MenuItem doneMenuItem;
    MenuItem toggleMenuItem;

    /**
     * Applies a screen state by showing or hiding the album grid, image grid and pager, and
     * switching the done and toggle menu items. The toggle shows only on the album grid and only
     * when videos are enabled; the done button shows only in the pager, where it returns the
     * current page.
     */
    private void setMode(int setMode) {
        mode = setMode;

        switch (mode) {
            case ALBUM_MODE:
                actionBar.setTitle("My Gallery");
                albumRecycler.setVisibility(View.VISIBLE);
                imageRecycler.setVisibility(View.GONE);
                if (mediaType != MEDIA_IMAGES_ONLY) {
                    //the menu may not be created yet
                    if (toggleMenuItem != null) {
                        toggleMenuItem.setVisible(true);
                    }
                }
                break;
            case LIST_MODE:
                doneMenuItem.setVisible(false);
                albumRecycler.setVisibility(View.GONE);
                imageRecycler.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                if (mediaType != MEDIA_IMAGES_ONLY) {
                    toggleMenuItem.setVisible(false);
                }
                break;
            case VIEW_PAGER_MODE:
                doneMenuItem.setVisible(true);
                imageRecycler.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                if (mediaType != MEDIA_IMAGES_ONLY) {
                    toggleMenuItem.setVisible(false);
                }
                break;
        }

    }

    //This method groups the gallery's media into albums by parent folder
    private void loadGallery() {

        // Two cursor passes: the outer cursor gives one row per folder that holds images, and for
        // each folder the inner cursor lists that folder's images.
        Cursor cursor, cur;
        String[] projection_images_folder = new String[]{MediaStore.Files.FileColumns.PARENT,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};

        // The selection closes the provider's WHERE parentheses early and appends GROUP BY parent,
        // so the outer query returns one row per distinct parent folder instead of one per file;
        // it relies on the provider wrapping the selection in parentheses, so the closing and
        // opening brackets must stay balanced.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
                + " ) GROUP BY ( " + MediaStore.Files.FileColumns.PARENT + " ";
        String[] selectionArgs = new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)};

        //Get All Unique Image Folder
        cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection_images_folder, selection, selectionArgs, null);

        // With no cursor or no rows, no albums are built and allImages keeps its earlier content,
        // which starts as an empty list.
        if (cursor != null && cursor.moveToFirst()) {

            int col_folder = cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT);
            int col_folder_name = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

            // A fresh list per load, so a reload after a camera capture does not append duplicate
            // albums.
            albums = new ArrayList<>();
            do {
                long folderId = cursor.getLong(col_folder);

                // Per-folder query; the orientation column is read for images only, and the video
                // pass below passes 0 instead.
                String[] projection_x = new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Images.ImageColumns.ORIENTATION};
                String selection_x = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
                        + " and " + MediaStore.Files.FileColumns.PARENT + "=?";
                String[] selectionArgs_x = new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE), String.valueOf(folderId)};

                // Newest first by date taken, so index 0 of each album is its latest image and
                // serves as the album cover in AlbumAdapter.
                cur = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection_x, selection_x, selectionArgs_x, " datetaken DESC ");

                if (cur != null) {
                    if (cur.moveToFirst()) {
                        int col_path = cur.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                        int col_name = cur.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                        int col_ms = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                        int col_mime = cur.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                        int col_size = cur.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
                        int col_orientation = cur.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);

                        images = new ArrayList<>();
                        do {
                            images.add(new Image(cur.getString(col_path), cur.getString(col_name), cur.getLong(col_ms),
                                    cur.getString(col_mime), cur.getLong(col_size), cur.getInt(col_orientation)));
                        } while (cur.moveToNext());

                        // Albums are only added when the folder query returned at least one row,
                        // so every album's imageList is non-empty, which the cover lookup relies
                        // on.
                        albums.add(new Album(cursor.getLong(col_folder), cursor.getString(col_folder_name), images));
                    }
                    cur.close();
                }

            } while (cursor.moveToNext());
            cursor.close();

            // Copied into a new list so that reusing the albums field for the video pass does not
            // change what the image grid shows.
            allImages = new ArrayList<>();
            allImages.addAll(albums);

        }

        // The grids are set up before the video pass, so the image albums are shown even when
        // videos are disabled and the method returns early.
        setMode(ALBUM_MODE);
        imageAdapter = new ImageAdapter();
        imageRecycler.setAdapter(imageAdapter);

        // The album grid always starts on images; videos only appear after the toggle calls
        // refreshList.
        albumAdapter = new AlbumAdapter(allImages);
        albumRecycler.setAdapter(albumAdapter);

        //return from Gallery if only image required
        if (mediaType == MEDIA_IMAGES_ONLY)
            return;

        // Same two-pass folder grouping as above, filtered by the video media type.
        String[] projection_videos_folder = new String[]{MediaStore.Files.FileColumns.PARENT,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};

        String selection_for_video = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? "
                + ") GROUP BY ( " + MediaStore.Files.FileColumns.PARENT + " ";
        String[] selectionArgs_for_video = new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};

        //Get All Unique Video Folder
        Cursor video_folder_cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection_videos_folder, selection_for_video, selectionArgs_for_video, null);

        if (video_folder_cursor != null && video_folder_cursor.moveToFirst()) {

            int col_folder = video_folder_cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT);
            int col_folder_name = video_folder_cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

            // Reuses the albums field; the image albums are already safe in their own copy in
            // allImages.
            albums = new ArrayList<>();
            do {
                long folderId = video_folder_cursor.getLong(col_folder);

                String[] projection_x = new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE};
                String selection_x = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? "
                        + " and " + MediaStore.Files.FileColumns.PARENT + "=?";
                String[] selectionArgs_x = new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO), String.valueOf(folderId)};

                cur = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection_x, selection_x, selectionArgs_x, " datetaken DESC ");

                if (cur != null) {
                    if (cur.moveToFirst()) {
                        int col_path = cur.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                        int col_name = cur.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
                        int col_ms = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                        int col_mime = cur.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
                        int col_size = cur.getColumnIndex(MediaStore.Files.FileColumns.SIZE);

                        images = new ArrayList<>();
                        do {
                            // Videos carry no orientation column in this query, so 0 is passed.
                            images.add(new Image(cur.getString(col_path), cur.getString(col_name), cur.getLong(col_ms),
                                    cur.getString(col_mime), cur.getLong(col_size), 0));
                        } while (cur.moveToNext());

                        albums.add(new Album(video_folder_cursor.getLong(col_folder), video_folder_cursor.getString(col_folder_name), images));
                    }
                    cur.close();
                }

            } while (video_folder_cursor.moveToNext());
            video_folder_cursor.close();

            // Like allImages, rebuilt on each load and left unchanged when the video query finds
            // no folders.
            allVideos = new ArrayList<>();
            allVideos.addAll(albums);

        }

    }

    /**
     * Rebuilds the album grid for the media kind now chosen by the toggle. An empty or null list
     * hides the grid and shows a message for that kind instead. MEDIA_IMAGES_ONLY has no case, so
     * nothing changes in that mode.
     */
    private void refreshList() {
        switch (mediaType) {
            case MEDIA_IMAGES:
                if (allImages != null && allImages.size() > 0) {
                    albumRecycler.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    albumAdapter = new AlbumAdapter(allImages);
                    albumRecycler.setAdapter(albumAdapter);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(PickerStringResIds.cant_find_any_image_to_show);
                    albumRecycler.setVisibility(View.GONE);
                }
                break;
            case MEDIA_VIDEOS:
                if (allVideos != null && allVideos.size() > 0) {
                    albumRecycler.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    albumAdapter = new AlbumAdapter(allVideos);
                    albumRecycler.setAdapter(albumAdapter);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(PickerStringResIds.cant_find_any_video_to_show);
                    albumRecycler.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Grid adapter for albums; a tap loads that album's media into both the image grid and a new
     * pager, then moves to the list state.
     */
    public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

        private List<Album> albums;

        class AlbumViewHolder extends RecyclerView.ViewHolder {
            ImageView coverView;
            TextView titleText;

            public AlbumViewHolder(View itemView) {
                super(itemView);
                coverView = (ImageView) itemView.findViewById(PickerViewIds.iv_album);
                titleText = (TextView) itemView.findViewById(PickerViewIds.tv_album_name);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The holder can be clicked while its item is being removed or rebound,
                        // and then it has no valid position to look up.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION)
                            return;

                        // Both the image grid and a new pager get the same album, so a tap on cell
                        // N in the grid can open page N in the pager.
                        outerActivity().actionBar.setTitle(albums.get(getAdapterPosition()).name);
                        outerActivity().imageAdapter.setItems(albums.get(getAdapterPosition()).imageList);
                        pagerAdapter = new PagerAdapter();
                        pagerAdapter.setItems(albums.get(getAdapterPosition()).imageList);
                        viewPager.setAdapter(pagerAdapter);
                        setMode(LIST_MODE);
                    }
                });
            }
        }

        public AlbumAdapter(List<Album> albums) {
            this.albums = albums;
        }

        public final MyGalleryPickerActivity outerActivity() {
            return MyGalleryPickerActivity.this;
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }

        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(PickerLayoutResIds.row_album, parent, false);
            return new AlbumViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(AlbumViewHolder holder, int position) {
            // The title comes from the album name and the cover from the first entry of imageList,
            // the newest item given the query's sort order.
            Album album = albums.get(position);

            holder.titleText.setText(album.name);

            BitmapRequestBuilder<String, Bitmap> thumbnailRequest = Glide
                    .with(holder.titleText.getContext())
                    .load(album.imageList.get(0).path)
                    .asBitmap();

            // Decodes a 400 by 400 pixel bitmap, center-cropped to fill the cell, and caches the
            // transformed result on disk rather than the full source.
            thumbnailRequest.override(400, 400);
            thumbnailRequest.diskCacheStrategy(DiskCacheStrategy.RESULT);
            thumbnailRequest.priority(Priority.HIGH);
            thumbnailRequest.centerCrop();
            thumbnailRequest.placeholder(PickerDrawableResIds.ic_image_gray_24dp);
            thumbnailRequest.animate(PickerAnimResIds.fade_in);

            thumbnailRequest.into(holder.coverView);
        }
    }


    /**
     * Grid adapter for one album's media; taps either toggle selection in action mode or open the
     * pager at the tapped position.
     */
    public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

        List<Image> images;

        class ImageViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;
            ImageView selectedBadge;
            TextView nameText;

            public ImageViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(PickerViewIds.iv_image);
                selectedBadge = (ImageView) itemView.findViewById(PickerViewIds.iv_image_selected);
                nameText = (TextView) itemView.findViewById(PickerViewIds.tv_image_name);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (getAdapterPosition() == RecyclerView.NO_POSITION)
                            return;

                        // Selection mode: each tap toggles one item's selected flag, subject to
                        // the video size limit and the selection limit.
                        if (inSelectionMode) {
                            //inSelectionMode activated means multiSelect working on view mode
                            //user is picking multiple Images from list and request to select one
                            int position = getAdapterPosition();

                            // Checked before updateSelectionCount so that a rejected oversized
                            // video never changes the count.
                            if (mediaType == MEDIA_VIDEOS && videoSizeLimit != -1) {
                                long size = outerActivity().imageAdapter.images.get(position).size;
                                if (size > videoSizeLimit) {
                                    Toast.makeText(context, "You can't select video with size more than " + Formatter.formatShortFileSize(outerActivity().context, videoSizeLimit), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }

                            // The argument is the state the item would have after the tap: true
                            // asks to add one and false to remove one. On false the limit was hit
                            // and the item stays as it was.
                            if (!selectionCallback.updateSelectionCount(!outerActivity().imageAdapter.images.get(position).selected)) {
                                Toast.makeText(outerActivity().context, "You can select up to " + maxSelectionLimit + " images!", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The flag is flipped only after the count has accepted the change, so
                            // selectedCount and the number of flagged items stay equal.
                            outerActivity().imageAdapter.images.get(position).selected = !outerActivity().imageAdapter.images.get(position).selected;
                            outerActivity().imageAdapter.notifyItemChanged(position);
                            // Invalidating the action mode makes the framework call
                            // onPrepareActionMode, which redraws the selected count in the title
                            // and shows or hides the done item.
                            outerActivity().actionMode.invalidate();

                            //calling method for checking if selection count has become zero ?? if yes then finish contextual action bar
                            selectionCallback.finishIfEmpty();
                        } else {
                            //Opening Picked image from the list view or show it in Pager view
                            outerActivity().viewPager.setCurrentItem(getAdapterPosition());
                            // The pager was given the same album list as the grid when the album
                            // was opened, so the grid position is also the page index.
                            setMode(VIEW_PAGER_MODE);
                        }

                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        if (getAdapterPosition() == RecyclerView.NO_POSITION)
                            return false;

                        // A long press outside selection mode creates a new callback with a count
                        // of zero and starts the contextual action mode; a long press inside it
                        // does nothing.
                        if (!inSelectionMode) {
                            selectionCallback = new MyGalleryPickerActivity.SelectionCallback();
                            actionMode = MyGalleryPickerActivity.this.startActionMode(selectionCallback);
                        }

                        // Returning false leaves the long-press event unconsumed.
                        return false;
                    }
                });
            }

            public final MyGalleryPickerActivity outerActivity() {
                return MyGalleryPickerActivity.this;
            }

        }

        public MyGalleryPickerActivity.ImageAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(PickerLayoutResIds.row_image, parent, false);
            return new MyGalleryPickerActivity.ImageAdapter.ImageViewHolder(itemView);
        }

        /**
         * Copies the list so the adapter owns it, but not the Image objects, so selected flags are
         * shared with the album's list and the pager's copy.
         */
        void setItems(List<Image> images) {
            this.images = new ArrayList<>();
            this.images.addAll(images);
            notifyDataSetChanged();
        }

        /**
         * Collects flagged items in grid order, not in the order they were tapped.
         */
        public List<Image> getSelectedImages() {
            List<Image> selectedImages = new ArrayList<>();
            for (Image image : images) {
                if (image.selected) {
                    selectedImages.add(image);
                }
            }
            return selectedImages;
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            // Same thumbnail setup as the album cover, at 200 by 200 pixels for the three-column
            // grid.
            Image image = images.get(position);

            BitmapRequestBuilder<String, Bitmap> thumbnailRequest = Glide
                    .with(holder.imageView.getContext())
                    .load(image.path)
                    .asBitmap();

            thumbnailRequest.override(200, 200);
            thumbnailRequest.diskCacheStrategy(DiskCacheStrategy.RESULT);
            thumbnailRequest.priority(Priority.HIGH);
            thumbnailRequest.centerCrop();
            thumbnailRequest.placeholder(PickerDrawableResIds.ic_image_gray_24dp);
            thumbnailRequest.animate(PickerAnimResIds.fade_in);

            thumbnailRequest.into(holder.imageView);

            //badge shown only on selected images
            holder.selectedBadge.setVisibility(image.selected ? View.VISIBLE : View.GONE);

            try {
                // Falls back to the part of the path after the last slash when the display name is
                // empty, so /a/b/c.jpg shows as c.jpg; a path with no slash gives lastIndexOf -1
                // and the whole path is shown. Any exception here, such as a null path, shows a
                // dash instead.
                holder.nameText.setText(TextUtils.isEmpty(image.name) ? image.path.substring(image.path.lastIndexOf("/") + 1) : image.name);
            } catch (Exception e) {
                e.printStackTrace();
                holder.nameText.setText("-");
            }

        }

        /**
         * Called when the action mode is destroyed; it resets every flag so the next selection
         * starts from none, and redraws the whole grid to hide the badges.
         */
        void clearSelection() {
            for (Image image : images) {
                if (image.selected) {
                    image.selected = false;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Full-screen pager over one album. Each page is a bare view whose own object is the page key,
     * so isViewFromObject is an identity check and destroyItem removes that same view.
     */
    private class PagerAdapter extends android.support.v4.view.PagerAdapter {

        List<Image> items;

        void setItems(List<Image> items) {
            this.items = new ArrayList<>();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;

            // Video pages show a still bitmap and hand playback to another app; image pages use a
            // TouchImageView.
            if (mediaType == MEDIA_VIDEOS) {
                //single video page; a click plays the video in an external player

                view = LayoutInflater.from(container.getContext()).inflate(PickerLayoutResIds.row_inner_single_video, null);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The path is a plain file path: from Android 7 it goes out through the
                        // app's FileProvider, which the player is allowed to read.
                        File video = new File(items.get(position).path);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                ? FileProvider.getUriForFile(context, "com.brirotro.skipsschool.provider", video)
                                : Uri.fromFile(video), "video/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }
                });

                final View finalView = view;

                BitmapTypeRequest<String> thumbnailRequest = Glide
                        .with(container.getContext())
                        .load(items.get(position).path)
                        .asBitmap();

                thumbnailRequest.override(600, 600);
                thumbnailRequest.diskCacheStrategy(DiskCacheStrategy.RESULT);
                thumbnailRequest.priority(Priority.HIGH);
                thumbnailRequest.placeholder(PickerDrawableResIds.ic_image_gray_24dp);
                thumbnailRequest.animate(PickerAnimResIds.fade_in);

                // The bitmap is loaded into a custom target and then set on the inner ImageView of
                // the inflated layout, because the page root is the layout, not the image view.
                thumbnailRequest.into(new SimpleTarget<Bitmap>() {
                              @Override
                              public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
                                  ImageView imageView = ((ImageView) finalView.findViewById(PickerViewIds.iv));
                                  imageView.setImageBitmap(bitmap);
                              }
                          }
                );
            } else {
                // The image page is the TouchImageView itself, with a 600 by 600 pixel bitmap and
                // no center crop, so the whole picture stays visible.
                final TouchImageView imageView = new TouchImageView(container.getContext());

                BitmapTypeRequest<String> thumbnailRequest = Glide
                        .with(container.getContext())
                        .load(items.get(position).path)
                        .asBitmap();

                thumbnailRequest.override(600, 600);
                thumbnailRequest.diskCacheStrategy(DiskCacheStrategy.RESULT);
                thumbnailRequest.priority(Priority.HIGH);
                thumbnailRequest.placeholder(PickerDrawableResIds.ic_image_gray_24dp);
                thumbnailRequest.animate(PickerAnimResIds.fade_in);

                thumbnailRequest.into(new SimpleTarget<Bitmap>() {
                          @Override
                          public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> anim) {
                              imageView.setImageBitmap(bitmap);
                          }
                      }
                );
                view = imageView;
            }

            // The page fills the pager, and the same view is returned as the page key that
            // isViewFromObject compares.
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Returns a one-item list holding the current page's image, or null when the lookup fails,
         * for example when no album has been opened yet; returnSelected treats null as nothing to
         * return.
         */
        List<Image> getCurrentItems() {
            List<Image> currentImage = new ArrayList<>();
            try {
                currentImage.add(items.get(viewPager.getCurrentItem()));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return currentImage;
        }
    }

    /**
     * Absolute path of the file the camera app was asked to write, set just before the capture
     * intent is started and read back when the result arrives.
     */
    String cameraImagePath;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful camera result is handled. The file is checked because the camera app
        // may report success without having written to the requested path.
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The media scanner adds the new file to MediaStore; once it has, loadGallery queries
            // again and refreshList shows the kind the toggle has chosen.
            if (TextUtils.isEmpty(cameraImagePath))
                return;
            File file = new File(cameraImagePath);
            if (!file.exists())
                return;
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadGallery();
                            refreshList();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onBackPressed() {

        // Back steps one state up, pager to list to albums, and only closes the activity from the
        // album grid.
        switch (mode) {
            case ALBUM_MODE:
                super.onBackPressed();
                break;
            case LIST_MODE:
                setMode(ALBUM_MODE);
                break;
            case VIEW_PAGER_MODE:
                setMode(LIST_MODE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(PickerLayoutResIds.activity_gallery_picker);

        context = this;

        // Caller options read from intent extras; any option that is missing keeps its field
        // default, which means no selection limit, images only and no video size limit.
        if (getIntent().hasExtra("maxSelectionLimit")) {
            maxSelectionLimit = getIntent().getExtras().getInt("maxSelectionLimit");
        }

        if (getIntent().hasExtra("isShowVideo")) {
            // isShowVideo true turns on the image/video toggle starting on images; false keeps
            // images only.
            mediaType = (getIntent().getExtras().getBoolean("isShowVideo") == false ? MEDIA_IMAGES_ONLY : MEDIA_IMAGES);
        }

        if (getIntent().hasExtra("videoSizeLimit")) {
            videoSizeLimit = getIntent().getExtras().getLong("videoSizeLimit");
        }

        toolbar = (Toolbar) findViewById(PickerViewIds.my_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();


        emptyText = (TextView) findViewById(PickerViewIds.tv_no_image);

        albumRecycler = (RecyclerView) findViewById(PickerViewIds.rv_album);
        imageRecycler = (RecyclerView) findViewById(PickerViewIds.rv_image);
        viewPager = (ViewPager) findViewById(PickerViewIds.view_pager_image);

        albumRecycler.setHasFixedSize(true);
        albumRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        albumRecycler.setItemAnimator(new DefaultItemAnimator());

        imageRecycler.setHasFixedSize(true);
        imageRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        imageRecycler.setItemAnimator(new DefaultItemAnimator());

        // The gallery is loaded now if storage can be read; otherwise it is loaded from
        // onRequestPermissionsResult once the user grants access.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            loadGallery();
        } else {
            // Runtime permission requests exist only from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ActivityCompat.requestPermissions(MyGalleryPickerActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        READ_STORAGE_REQUEST_CODE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(PickerMenuResIds.menu_gallery_image_picker, menu);
        // The items are kept so setMode can show or hide them later; setMode checks toggleMenuItem
        // for null in the album state because it can run before this method does.
        doneMenuItem = menu.findItem(PickerViewIds.done_image_picker_view_pager);
        toggleMenuItem = menu.findItem(PickerViewIds.toggle_image_video);

        if (mediaType != MEDIA_IMAGES_ONLY) {
            toggleMenuItem.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The pager's done button returns only the page being shown, not the multi-select flags.
        if (id == PickerViewIds.done_image_picker_view_pager) {

            returnSelected(pagerAdapter.getCurrentItems());

        } else if (id == PickerViewIds.camera_image_picker_view_pager) {

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null) {

                // The photo goes into the public DCIM folder, which is created here if missing;
                // when creation fails the capture is dropped with a message.
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if (!dir.exists()) {
                    if (!dir.mkdir()) {
                        Toast.makeText(context, "Unable to create directory to store camera Image!", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                // The yyyyMMdd_HHmmss pattern yields a name of Camera_, eight date digits, an
                // underscore, six time digits and .jpg, so captures taken in different seconds get
                // different files.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "Camera_" + timeStamp + ".jpg";
                File imageFile = new File(dir, imageFileName);
                Uri photoFile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(context, "com.brirotro.skipsschool.provider", imageFile)
                        : Uri.fromFile(imageFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile);
                // Saved before the capture starts so onActivityResult can find the file the camera
                // wrote.
                cameraImagePath = imageFile.getAbsolutePath();
                startActivityForResult(intent, CAMERA_REQUEST_CODE);
            } else {
                Toast.makeText(context, "Oops! No Camera App found on the Device!", Toast.LENGTH_SHORT).show();
            }

        } else if (id == PickerViewIds.toggle_image_video) {
            // Swaps between the two video-enabled states; the icon and title then offer the other
            // kind. In images-only mode the toggle is hidden and no case matches.
            switch (mediaType) {
                case MEDIA_VIDEOS:
                    mediaType = MEDIA_IMAGES;
                    toggleMenuItem.setIcon(PickerDrawableResIds.ic_video_library_white_24dp);
                    toggleMenuItem.setTitle(PickerStringResIds.menu_toggle_show_video);
                    refreshList();
                    break;
                case MEDIA_IMAGES:
                    mediaType = MEDIA_VIDEOS;
                    toggleMenuItem.setIcon(PickerDrawableResIds.ic_image_white_24dp);
                    toggleMenuItem.setTitle(PickerStringResIds.menu_toggle_show_image);
                    refreshList();
                    break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case READ_STORAGE_REQUEST_CODE:
                // An empty grant array means the request was cancelled, which is handled like a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    loadGallery();

                } else {
                    Toast.makeText(context, "Permission to access storage was denied!\n App is not able to get your images!",
                            Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The running contextual mode and its callback, replaced on each long press that starts
     * selection; both are read by the grid's click handler.
     */
    ActionMode actionMode;
    SelectionCallback selectionCallback;

    /**
     * Tracks the multi-select count for one action mode and builds its menu; when the mode ends,
     * selection mode is turned off and every flag is cleared.
     */
    public class SelectionCallback implements ActionMode.Callback {

        MenuItem doneItem;
        /**
         * Number of items currently flagged; it only changes through updateSelectionCount, and
         * that only after the size and limit checks have passed.
         */
        int selectedCount = 0;

        SelectionCallback() {
            selectedCount = 0;
        }

        //return false means max limited selection reached and true means should include
        boolean updateSelectionCount(boolean isSelected) {
            //this section also handle max selection Limit
            if (selectedCount == maxSelectionLimit && isSelected) {
                // With maxSelectionLimit at -1 this never matches, since the count starts at 0 and
                // never goes negative, so there is no limit. With a limit of 3 and a count of 3,
                // selecting a fourth item is refused, while deselecting still brings the count
                // down to 2.
                return false;
            }
            selectedCount = isSelected ? ++selectedCount : --selectedCount;
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(PickerMenuResIds.contextual_menu_gallery_image_picker, menu);
            doneItem = menu.findItem(PickerViewIds.done_image_picker);
            inSelectionMode = true;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Runs on every invalidate; the done item stays hidden until at least one item is
            // selected.
            mode.setTitle("Selected : " + selectedCount);
            if (selectedCount == 0) {
                doneItem.setVisible(false);
            } else {
                doneItem.setVisible(true);
            }
            return false;
        }

        /**
         * Ends the mode once the last item is deselected, which then clears selection mode through
         * onDestroyActionMode.
         */
        void finishIfEmpty() {
            if (selectedCount == 0) {
                actionMode.finish();
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            int id = item.getItemId();
            if (id == PickerViewIds.done_image_picker) {
                //user have selected the image now return including client and exit from selection Mode
                returnSelected(imageAdapter.getSelectedImages());
            }
            // Any contextual item ends the mode; after done, returnSelected has already read the
            // flags before onDestroyActionMode clears them.
            mode.finish();
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing here covers every way the mode ends, including the back button and the done
            // button.
            inSelectionMode = false;
            imageAdapter.clearSelection();
        }
    }

    //this method checking if the selection is valid and send the selected list of image for client
    private void returnSelected(List<Image> selectedImages) {

        // Null comes from getCurrentItems when the pager lookup failed; the screen stays open
        // without a message.
        if (selectedImages == null)
            return;

        if (selectedImages.size() == 0) {
            Toast.makeText(context, "No images are selected!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the first item is compared against the video size limit here.
        if (mediaType == MEDIA_VIDEOS && videoSizeLimit != -1 && selectedImages.get(0).size > videoSizeLimit) {
            Toast.makeText(context, "You can't select video with size more than " + Formatter.formatShortFileSize(context, videoSizeLimit), Toast.LENGTH_SHORT).show();
            return;
        }

        // The caller receives only file paths, in the order of the given list.
        List<String> imageStrings = new ArrayList<>();
        for (Image image : selectedImages) {
            imageStrings.add(image.path);
        }
        String[] imagePaths = imageStrings.toArray(new String[imageStrings.size()]);

        Intent intent = new Intent();
        // Result contract: the paths as a string array under selectedImagePathArray, plus
        // isResultContainVideos set to true when videos were shown.
        intent.putExtra("selectedImagePathArray", imagePaths);
        //tell the caller that the returned paths are videos
        if (mediaType == MEDIA_VIDEOS) {
            intent.putExtra("isResultContainVideos", true);
        }
        // Finishing right after setting the result delivers it to the activity that started this
        // picker.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


}
