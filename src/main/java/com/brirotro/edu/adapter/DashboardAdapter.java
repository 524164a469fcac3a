/*
 * Builds the dashboard grid of menu tiles, each with an icon, a title and an optional count badge.
 * Tile heights are sized from the parent's height so that the rows fill the screen. A tap on a
 * tile either opens one of two fixed web addresses in a browser or starts SuperActivity with the
 * tile's appSideId. When showAccessList is set, the whole item list is also sent to that activity
 * as JSON.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.activity.SuperActivity;
import com.brirotro.edu.beans.DrawerMenuItem;
import com.brirotro.skipsschool.R;

import java.util.List;

public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.DashboardViewHolder> {
    private Context context;
    private boolean showAccessList;
    /**
     * Package-private and read through getOuterAdapter inside the click handler.
     */
    List<DrawerMenuItem> items;
    private int highlightColor,orangeColor;

    public DashboardAdapter(Context context, List<DrawerMenuItem> items, boolean showAccessList) {
        this.items = items;
        this.context = context;
        this.showAccessList = showAccessList;
        highlightColor = ContextCompat.getColor(this.context, R.color.highlight_quiz_dashboard);
        orangeColor = ContextCompat.getColor(this.context, R.color.orange);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(DashboardViewHolder holder, final int position) {
        DrawerMenuItem item = items.get(position);
        // A bad icon resource id only logs a stack trace, and the row still gets its title and
        // badge.
        try {
            holder.icon.setImageResource(item.iconResId);
        }catch (Exception e){
            e.printStackTrace();
        }
        holder.title.setText(item.displayName);
        // The sortOrder field is what the badge shows, and zero hides the badge.
        int unreadCount = item.sortOrder;
        if(unreadCount!=0){
            // Counts above 99 are capped in the text: 150 shows "99+", while 42 shows "42".
            holder.unreadCount.setText(unreadCount > 99?"99+":String.valueOf(unreadCount));
            holder.unreadCount.setVisibility(View.VISIBLE);
        }
        else {
            holder.unreadCount.setVisibility(View.GONE);
        }


    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.list_row_dashboard, parent, false);
        // Row count is the item count divided by three and rounded up. With 10 items, 10 / 3 = 3
        // and 9 < 10, so there are 4 rows. With 14 items there are 5.
        int x = items.size();
        int lines = x / 3;
        if((lines * 3) < items.size()){
            lines+=1;
        }

        if (lines < 4) {  //Never split the parent height into fewer than 4 rows
            lines = 4;
        }
        // Each row gets at least parent height divided by rows, so 5 rows in a 1000 px parent
        // gives 200 px. If the parent has no height yet, the minimum is 0.
        view.setMinimumHeight(parent.getHeight() / lines);
        return new DashboardViewHolder(view);
    }

    public class DashboardViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        TextView unreadCount;


        public DashboardViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.iv);
            title = (TextView) v.findViewById(R.id.tv);
            unreadCount = (TextView) v.findViewById(R.id.tvUnreadCount);
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.e("onClick: ","dashboard item click" );
                    // Ignores taps on a row that no longer has an adapter position.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    // Menu entries 37 and 38 open external links instead of a screen
                    if (getOuterAdapter().items.get(getAdapterPosition()).appSideId == 37) {
                        openUrl("http://www.academy.example");
                    } else if (getOuterAdapter().items.get(getAdapterPosition()).appSideId == 38) {
                        openUrl("https://www.facebook.com/ExampleAcademy/");
                    } else {

                        // SuperActivity reads the tile's appSideId from the "menu_name" extra.
                        Intent intent = new Intent(context, SuperActivity.class);
                        intent.putExtra("menu_name", getOuterAdapter().items.get(getAdapterPosition()).appSideId);
                        if (showAccessList) {
                            // The entire item list, not just the tapped item, is serialized with
                            // Gson.
                            intent.putExtra("accessListArray", new com.google.gson.Gson().toJson(items));
                        }
                        context.startActivity(intent);

                    }


                }

            });
        }

        public void openUrl(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // If no installed app can handle the address, a toast is shown instead of starting the
            // intent.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, R.string.toast_no_internet_browser, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Gives the listener explicit access to the enclosing adapter's item list.
         */
        private DashboardAdapter getOuterAdapter(){return DashboardAdapter.this;}
    }
}
