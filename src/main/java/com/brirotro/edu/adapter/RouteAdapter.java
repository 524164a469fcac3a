/*
 * Lists bus routes, showing each route's name, driver and bus number. Row taps are forwarded, with
 * the route and its adapter position, to an optional OnRouteClickListener. onCreateViewHolder
 * inflates the row and hands the listener to the holder, and onBindViewHolder copies the three
 * fields of the route at that position into the holder's text views.
 */
package com.brirotro.edu.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.beans.BusRoute;
import com.brirotro.skipsschool.R;

import java.util.List;

public class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.RouteViewHolder> {

    /**
     * Held by reference. Every bind, count and click reads it, so changes by the caller need a
     * notify call to show.
     */
    private List<BusRoute> routes;
    private OnRouteClickListener listener;

    public RouteAdapter(List<BusRoute> routes, OnRouteClickListener listener) {
        this.routes = routes;
        this.listener = listener;
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_route, parent, false);
        return new RouteViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RouteViewHolder holder, int position) {
        BusRoute route = routes.get(position);

        holder.routeNameText.setText(route.routeName);
        holder.driverNameText.setText(route.driverName);
        holder.busNumberText.setText(route.routeBusNo);
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    public class RouteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView routeNameText, driverNameText, busNumberText;
        private OnRouteClickListener listener;

        public RouteViewHolder(View view, OnRouteClickListener listener) {
            super(view);

            routeNameText = (TextView) view.findViewById(R.id.tvRouteName);
            driverNameText = (TextView) view.findViewById(R.id.tvDriverName);
            busNumberText = (TextView) view.findViewById(R.id.tvBusNumber);

            this.listener = listener;

            view.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // Taps are ignored while the position is NO_POSITION or when no listener was given, so
            // passing null to the constructor is allowed.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if (listener != null)
                listener.onItemClick(routes.get(getAdapterPosition()), getAdapterPosition());
        }
    }

    /**
     * The position passed is the adapter position at the time of the tap, looked up in the same
     * list that was bound.
     */
    public interface OnRouteClickListener {
        void onItemClick(BusRoute busRoute, int position);
    }
}
