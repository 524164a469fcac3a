/*
 * Lists route pickup points with their pickup and drop times, and marks with a notification icon
 * the one whose gpsRouteId equals selectedId. The selected id comes from the constructor and can
 * be replaced with updateSelectedId, which rebinds every row. Row taps pass the point and its
 * adapter position to an optional PickupPointListener.
 */
package com.brirotro.edu.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirotro.edu.beans.RoutePoint;
import com.brirotro.skipsschool.R;

import java.util.List;

public class PickupPointAdapter extends RecyclerView.Adapter<PickupPointAdapter.PickupPointViewHolder> {

    private List<RoutePoint> pickupPoints;
    /**
     * May be null, and then no row matches because equals(null) is false.
     */
    private String selectedId;
    private PickupPointListener listener;

    public PickupPointAdapter(List<RoutePoint> pickupPoints, PickupPointListener listener, String selectedId) {
        this.pickupPoints = pickupPoints;
        this.listener = listener;
        this.selectedId = selectedId;
    }

    @Override
    public int getItemCount() {
        return pickupPoints.size();
    }

    @Override
    public void onBindViewHolder(PickupPointViewHolder holder, int position) {
        RoutePoint pickupPoint = pickupPoints.get(position);
        holder.nameView.setText(pickupPoint.pointName);
        holder.pickupTimeView.setText("Pickup Time: " + pickupPoint.pickupTime);
        holder.dropTimeView.setText("Drop Time: " + pickupPoint.dropTime);

        // An exact, case-sensitive match on the id string. The icon is set or cleared on every
        // bind because rows are recycled.
        if(pickupPoint.gpsRouteId.equals(selectedId))
            holder.notificationIcon.setVisibility(View.VISIBLE);
        else
            holder.notificationIcon.setVisibility(View.GONE);
    }

    @Override
    public PickupPointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PickupPointViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_pickup_point,parent,false)
        ,listener);

    }

    /**
     * Every row is rebound because both the old and the new marked rows must change, and their
     * positions are not tracked.
     */
    public void updateSelectedId(String selectedId) {
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }


    public class PickupPointViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView nameView;
        TextView pickupTimeView;
        TextView dropTimeView;
        ImageView notificationIcon;
        private PickupPointListener listener;

        public PickupPointViewHolder(View itemView, PickupPointListener listener) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.tvPickupPointName);
            this.pickupTimeView = itemView.findViewById(R.id.tvPickupTime);
            this.dropTimeView = itemView.findViewById(R.id.tvDropTime);
            this.notificationIcon = itemView.findViewById(R.id.ivNotification);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A null listener leaves the rows inert; the position check skips taps on rows that
            // are being removed.
            if(getAdapterPosition() == RecyclerView.NO_POSITION || listener == null)
                return;//return if the position is invalid or listener is null
            listener.onPickupPointClicked(pickupPoints.get(getAdapterPosition()),getAdapterPosition());
        }
    }

    public interface PickupPointListener {
        void onPickupPointClicked(RoutePoint point,int position);
    }
}
