/*
 * Binds a mixed list of notifications and ads to a RecyclerView, choosing a row layout for each
 * item from its isAd value. Notification rows show the title in bold while unread, a reformatted
 * timestamp, an icon chosen by type and a tinted background when selected. Ad rows load an image
 * and show a button label chosen by type. The selected flag is the multi-selection state:
 * getSelectedItems collects it, clearSelection resets it, and removeItems drops items and redraws.
 * Click and long-click handlers look up the item in items by adapter position and pass it to the
 * NotificationListener.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.Notification;
import com.brirotro.edu.utils.myFont.FontLoader;
import com.brirotro.skipsschool.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Package-private, and the inner holder classes read this same list when a row is tapped.
     */
    List<Notification> items;
    private NotificationListener listener;
    private final int highlightColor;
    private final int transparentColor;
    /**
     * Both formats are built once: dateFormat parses the stored timestamp and timeFormat renders
     * it, using the device locale for month names and the AM/PM marker.
     */
    private final SimpleDateFormat timeFormat;
    private final SimpleDateFormat dateFormat;
    private final Typeface regularFont;
    private final Typeface boldFont;

    public NotificationAdapter(Context context, List<Notification> items, NotificationListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        highlightColor = context.getResources().getColor(R.color.row_highlighted_background);
        transparentColor = context.getResources().getColor(R.color.transparent);
        timeFormat = new SimpleDateFormat("hh:mm a dd MMM", Locale.getDefault());
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The typefaces are loaded once here instead of on every bind.
        regularFont = FontLoader.getTypeface("Nunito-Regular.ttf", context);
        boldFont = FontLoader.getTypeface("Nunito-Bold.ttf", context);
    }

    /**
     * Only the selected flag is reset and the list itself is unchanged; every row is rebound to
     * drop its tint.
     */
    public void clearSelection() {
        for (Notification n : items) {
            if (n.selected)
                n.selected = false;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a new list in list order, so it can be passed to removeItems while this.items is
     * changed.
     */
    public List<Notification> getSelectedItems() {
        List<Notification> selected = new ArrayList<>();
        for (Notification n : items) {
            if (n.selected)
                selected.add(n);
        }
        return selected;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Must return the same values that onCreateViewHolder tests: 1 builds an ad row, and
        // anything else builds a notification row.
        return items.get(position).isAd == 1 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int viewType = getItemViewType(position);

        if (viewType == 0) {
            NotificationViewHolder vh = (NotificationViewHolder) holder;
            // A date that cannot be parsed is shown as received and a null notifIsRead counts
            // as read; any other failure is printed and leaves the rest of the row unbound.
            try {
                vh.itemView.setClickable(true);
                vh.title.setText(items.get(position).title);
                try {
                    // A stored time of 14:05:00 becomes 02:05 PM followed by the day and the short
                    // month name, and the whole string is then upper-cased.
                    vh.date.setText(timeFormat.format(dateFormat.parse(items.get(position).notifDate)).toUpperCase());
                } catch (Exception e) {
                    vh.date.setText(items.get(position).notifDate);
                }
                // "0" means unread and gets the bold face with the BOLD style; every other value
                // gets the regular face.
                if ("0".equalsIgnoreCase(items.get(position).notifIsRead))
                    vh.title.setTypeface(boldFont, Typeface.BOLD);
                else
                    vh.title.setTypeface(regularFont, Typeface.NORMAL);

                // Visibility is reset on each bind because the row view may have been recycled.
                vh.icon.setVisibility(View.VISIBLE);
                // Types 1 to 6 map to dashboard icons, and any other type uses the announcement
                // icon.
                switch (items.get(position).type) {
                    case 1:
                        vh.icon.setImageResource(R.drawable.ic_dashboard_results);
                        break;
                    case 2:
                        vh.icon.setImageResource(R.drawable.ic_dashboard_exam);
                        break;
                    case 3:
                        vh.icon.setImageResource(R.drawable.ic_dashboard_attendance);
                        break;
                    case 4:
                        vh.icon.setImageResource(R.drawable.ic_dashboard_fees);
                        break;
                    case 5:
                        vh.icon.setImageResource(R.drawable.ic_dashboard_placement);
                        break;
                    case 6:
                        vh.icon.setImageResource(R.drawable.ic_dashboard_syllabus_planner);
                        break;
                    default:
                        vh.icon.setImageResource(R.drawable.ic_dashboard_announcement);
                        break;
                }

                // Set on every bind so a recycled row never keeps another item's highlight.
                holder.itemView.setBackgroundColor(items.get(position).selected ? highlightColor : transparentColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (viewType == 1) {
            NotificationAdViewHolder vh = (NotificationAdViewHolder) holder;
            // Picasso shows the launcher icon while loading or on failure. into() cancels any
            // earlier request aimed at this recycled ImageView.
            final com.squareup.picasso.RequestCreator creator = com.squareup.picasso.Picasso.with(context).load(items.get(position).adImage);
            creator.error(R.mipmap.ic_launcher);
            creator.placeholder(R.mipmap.ic_launcher);
            creator.into(vh.icon);

            vh.title.setText(items.get(position).title);
            vh.description.setText(items.get(position).adDescription);

            // The ad type picks the button label: 1, 2 or 3 show fixed text, while 0 and any other
            // value hide the button.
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
            return new NotificationAdViewHolder(view, listener);
        } else {
            return new NotificationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_notification, parent, false), listener);
        }
    }

    /**
     * The parameter shadows the field. Items are removed by Notification equality, and the whole
     * list is redrawn because the removed rows may not be next to each other.
     */
    public void removeItems(List<Notification> items) {
        this.items.removeAll(items);
        notifyDataSetChanged();
    }

    class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView icon;
        TextView title;
        TextView date;
        NotificationListener listener;

        public NotificationViewHolder(View itemView, NotificationListener listener) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv);
            title = itemView.findViewById(R.id.notification_name);
            date = itemView.findViewById(R.id.notification_date);

            this.listener = listener;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the row is being removed or is not laid out yet, so no item is
            // looked up.
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            listener.onItemClicked(items.get(getAdapterPosition()), getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return false;
            listener.onItemLongClicked(items.get(getAdapterPosition()), getAdapterPosition());
            // Returning false leaves the long press unconsumed, so a normal click may follow when
            // the finger lifts.
            return false;
        }
    }

    /**
     * Only a tap on the whole row is handled, and it is reported as onAdClicked; the button view
     * has no separate listener.
     */
    private class NotificationAdViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView description;
        TextView button;
        NotificationAdapter.NotificationListener listener;

        NotificationAdViewHolder(View itemView, final NotificationAdapter.NotificationListener listener) {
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

    public interface NotificationListener {
        void onItemLongClicked(Notification item, int position);

        void onItemClicked(Notification item, int position);

        void onAdClicked(Notification item, int position);
    }

}
