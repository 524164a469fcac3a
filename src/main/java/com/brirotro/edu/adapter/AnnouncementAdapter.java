/*
 * Binds a mixed list of announcements and ads to a RecyclerView, choosing one of two row layouts
 * for each item from its isAd value. getItemViewType picks the type, onCreateViewHolder inflates
 * the matching holder, and onBindViewHolder fills it from the shared items list. The holders read
 * that same list on click to hand the tapped item to the AnnouncementListener. Two per-item flags
 * drive what is shown: expanded marks rows for multi-selection (tinted background, returned by
 * getSelectedItems, reset by clearSelection), and selected asks for a one-time blink set by
 * highlightItem. removeItems and clearSelection change the list or flags and then redraw every
 * row.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.Announcement;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AnnouncementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Announcement> items;
    private AnnouncementListener listener;
    /**
     * One blink animation shared by all rows: alpha rises from 0 to 1 over 700 ms, and with
     * REVERSE and two repeats it plays three passes (in, out, in), about 2.1 seconds in all.
     */
    private Animation blinkAnimation;
    /**
     * Both colors are resolved once here, so binding only switches between two ints.
     */
    private final int highlightColor;
    private final int transparentColor;

    public AnnouncementAdapter(Context context, List<Announcement> items, AnnouncementListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(700);
        blinkAnimation.setInterpolator(new DecelerateInterpolator());
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(2);
        highlightColor = context.getResources().getColor(R.color.row_highlighted_background);
        transparentColor = context.getResources().getColor(R.color.transparent);
    }

    /**
     * Selection is tracked by the expanded flag, not by selected, and ad items count too if their
     * expanded flag is set. It returns a new list, so a caller can pass it to removeItems while
     * this.items is changed.
     */
    public List<Announcement> getSelectedItems() {
        List<Announcement> selected = new ArrayList<>();
        for (Announcement a : items) {
            if (a.expanded)
                selected.add(a);
        }
        return selected;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Must return the same values that onCreateViewHolder tests: 1 for an ad, and 0 for
        // everything else, including isAd values other than 1.
        return items.get(position).isAd == 1 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            AnnouncementViewHolder vh = (AnnouncementViewHolder) holder;
            Announcement item = items.get(position);
            vh.title.setText(item.title);

            // TextUtils.isEmpty treats null and "" alike, so a missing sender hides the line
            // instead of showing the bold label alone.
            if (!TextUtils.isEmpty(item.sentBy)) {
                vh.sender.setVisibility(View.VISIBLE);
                vh.sender.setText(Html.fromHtml("<b>Sent By: </b>" + item.sentBy));
            } else {
                vh.sender.setVisibility(View.GONE);
            }

            try {
                // Stored dates are expected as yyyy-MM-dd HH:mm:ss, and Locale.ENGLISH keeps
                // parsing independent of the device language. If parsing fails, the raw string is
                // shown as it arrived.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                Date date = sdf.parse(item.annDate);
                vh.date.setText(CommonUtils.getDisplayDateFormat().format(date));
            } catch (ParseException e) {
                vh.date.setText(item.annDate);
                e.printStackTrace();
            }

            // Types 4 and 5 fall through to the same cake icon. Any type outside 1 to 5 gets the
            // default admin icon on the orange circle.
            switch (item.type) {
                case 1: //Admin announcement
                    vh.icon.setImageResource(R.drawable.ic_admin_announcement);
                    vh.icon.setBackgroundResource(R.drawable.circle_orange_filled);
                    break;

                case 2: //Teacher announcement
                    vh.icon.setImageResource(R.drawable.ic_teacher_announcement);
                    vh.icon.setBackgroundResource(R.drawable.circle_orange_filled);
                    break;

                case 3: //system generated
                    vh.icon.setImageResource(R.drawable.ic_system_announcement);
                    vh.icon.setBackgroundResource(R.drawable.circle_purple);
                    break;

                case 5:
                case 4:

                    vh.icon.setImageResource(R.drawable.ic_cake_24dp);
                    vh.icon.setBackgroundResource(R.drawable.circle_purple);
                    break;

                default:
                    vh.icon.setImageResource(R.drawable.ic_original_admin_announcement);
                    vh.icon.setBackgroundResource(R.drawable.circle_orange_filled);
                    break;
            }

            // Only the string "0" marks an item unpublished; any other value hides the label.
            if (item.annIsPublished.equalsIgnoreCase("0"))
                vh.unpublishedLabel.setVisibility(View.VISIBLE);
            else
                vh.unpublishedLabel.setVisibility(View.GONE);

            // selected is used up here: clearing it means the blink plays on this bind only, and
            // any later rebind hides the highlighter. The view is left INVISIBLE because its
            // parent still draws it while an animation runs, so it shows during the blink and is
            // hidden afterwards.
            if (item.selected) {
                item.selected = false;
                vh.highlighter.setVisibility(View.INVISIBLE);
                vh.highlighter.startAnimation(blinkAnimation);
            } else {
                vh.highlighter.setVisibility(View.GONE);
            }

            // The background is set on every bind; otherwise a recycled row would keep the tint of
            // the item it showed last.
            holder.itemView.setBackgroundColor(items.get(position).expanded ? highlightColor : transparentColor);

        } else if (viewType == 1) {
            AdViewHolder vh = (AdViewHolder) holder;
            // Picasso shows the launcher icon while loading and if the load fails. into() also
            // cancels any earlier request for the same recycled ImageView.
            RequestCreator creator = Picasso.with(context).load(items.get(position).adImage);
            creator.error(R.mipmap.ic_launcher);
            creator.placeholder(R.mipmap.ic_launcher);
            creator.into(vh.icon);

            vh.title.setText(items.get(position).title);
            vh.description.setText(items.get(position).adDescription);

            // For ads, type picks the button label: 1, 2 and 3 show a button with fixed text,
            // while 0 and any other value hide it.
            switch (items.get(position).type) {
                case 1:
                    vh.button.setVisibility(View.VISIBLE);
                    vh.button.setText("KNOW MORE");
                    break;
                case 2:
                    vh.button.setVisibility(View.VISIBLE);
                    vh.button.setText("INQUIRY");
                    break;
                case 3:
                    vh.button.setVisibility(View.VISIBLE);
                    vh.button.setText("CONTACT US");
                    break;
                case 0:
                default:
                    vh.button.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) { //ad view
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_ad, parent, false);
            return new AdViewHolder(view, listener);
        } else {
            return new AnnouncementViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_announcement, parent, false), listener);
        }
    }

    /**
     * Sets the one-shot flag and rebinds just that row, which starts the blink in
     * onBindViewHolder. The position must be inside the list.
     */
    public void highlightItem(int position) {
        items.get(position).selected = true;
        notifyItemChanged(position);
    }

    /**
     * The parameter shadows the field. Items are removed by Announcement equality, and the whole
     * list is redrawn because the removed rows need not be next to each other.
     */
    public void removeItems(List<Announcement> items) {
        this.items.removeAll(items);
        notifyDataSetChanged();
    }

    /**
     * Resets only the expanded multi-select flag; pending blink flags are left as they are.
     */
    public void clearSelection() {
        for (Announcement announcement : items) {
            if (announcement.expanded)
                announcement.expanded = false;
        }
        notifyDataSetChanged();
    }

    /**
     * An inner (non-static) class, so its click handlers can read the adapter's current items by
     * adapter position.
     */
    public class AnnouncementViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView icon;
        ImageView highlighter;
        TextView title;
        TextView unpublishedLabel;
        TextView date;
        TextView sender;
        private AnnouncementListener listener;

        public AnnouncementViewHolder(View itemView, AnnouncementListener listener) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.iv_icon);
            this.highlighter = itemView.findViewById(R.id.ivHighlighter);
            this.title = itemView.findViewById(R.id.tv_title);
            this.unpublishedLabel = itemView.findViewById(R.id.tv_unpublished);
            this.date = itemView.findViewById(R.id.tv_date);
            this.sender = itemView.findViewById(R.id.tvSender);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION occurs while the row is being removed or before layout catches up;
            // without this check, items.get would be called with -1.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            // Stops a running blink as soon as the user taps the row.
            highlighter.clearAnimation();
            listener.onItemClicked(items.get(getAdapterPosition()), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return false;
            listener.onItemLongClicked(items.get(getAdapterPosition()), getAdapterPosition());
            // Returning false leaves the long press unconsumed, so the view may also deliver a
            // normal click when the finger lifts.
            return false;
        }
    }

    /**
     * Ad rows respond only to a plain tap on the whole row, which goes to onAdClicked; the button
     * view gets no listener of its own here.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView description;
        TextView button;
        AnnouncementListener listener;

        AdViewHolder(View itemView, final AnnouncementListener listener) {
            super(itemView);
            icon = itemView.findViewById(R.id.ivAdIcon);
            title = itemView.findViewById(R.id.tvAdTitle);
            description = itemView.findViewById(R.id.tvAdDescription);
            button = itemView.findViewById(R.id.tvBtn);
            this.listener = listener;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    listener.onAdClicked(items.get(getAdapterPosition()), getAdapterPosition());
                }
            });
        }
    }

    public interface AnnouncementListener {
        void onItemLongClicked(Announcement item, int position);

        void onItemClicked(Announcement item, int position);

        void onAdClicked(Announcement item, int position);
    }

}
