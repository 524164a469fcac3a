/*
 * Shows holidays and events as RecyclerView rows, each with a name and a date text built from the
 * item's date strings. Both date formats come from CommonUtils once, in the constructor; each bind
 * parses the stored strings with one and renders them with the other. Items whose type is
 * "holiday" show one date and its weekday, while every other type is treated as an event with a
 * start and end date. Row taps are passed to the listener with the item and its adapter position.
 */
package com.brirotro.edu.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirotro.edu.beans.Holiday;
import com.brirotro.edu.utils.CommonUtils;
import com.brirotro.skipsschool.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HolidayAdapter extends RecyclerView.Adapter<HolidayAdapter.HolidayViewHolder>
{

    /**
     * Both formatters are created once per adapter and reused on every bind rather than built per
     * row.
     */
    private final SimpleDateFormat parseFormat;
    private final SimpleDateFormat displayFormat;
    private List<Holiday> holidays;
    private OnHolidayClickListener listener;

    public interface OnHolidayClickListener  {
        public void onItemClick(Holiday holiday, int position);
    }

    public HolidayAdapter(Context context, List<Holiday> holidays, OnHolidayClickListener listener) {
        this.holidays = holidays;
        this.listener = listener;

        displayFormat = CommonUtils.getDisplayDateFormat();
        parseFormat = CommonUtils.getIsoDateFormat();

    }

    @Override
    public int getItemCount() {
        return holidays.size();
    }

    @Override
    public void onBindViewHolder(HolidayViewHolder holder, int position) {

        Holiday holiday = holidays.get(position);
        holder.title.setText(holiday.holidayName);
        // The type is compared case-insensitively, so "Holiday" and "HOLIDAY" also take the
        // single-date branch.
        if(holiday.type.equalsIgnoreCase("holiday")) {
            //holiday
            String dateString = "";
            try {
                Date date = parseFormat.parse(holiday.date);
                // The result is two lines: the date in the display format, then the full weekday
                // name for the default locale, such as a Monday holiday ending in "\nMonday".
                dateString = displayFormat.format(date.getTime())+"\n"+ android.text.format.DateFormat.format("EEEE",date);
            } catch (ParseException e) {
                // On a parse failure the row shows an empty date, as dateString is still "".
                e.printStackTrace();

            }
            holder.duration.setText(dateString);
        } else {
            //event

            String dateString = "";
            try {
                // The text is built in three steps, giving "start\nto\nend", so a start date, the
                // word "to" and an end date each take their own line.
                dateString = dateString+displayFormat.format(parseFormat.parse(holiday.startDate).getTime());
               dateString = dateString+ "\nto" ;
                dateString = dateString+ "\n" + displayFormat.format(parseFormat.parse(holiday.endDate).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                // Resetting is needed because the start date and "\nto" may already have been
                // appended when the end date fails to parse, which would otherwise show a
                // half-built range.
                dateString = "";
            }
            holder.duration.setText(dateString);

        }

    }

    @Override
    public HolidayViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_row_holiday_list, parent,false );
        return new HolidayViewHolder(v,listener);
    }


    public class HolidayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private OnHolidayClickListener listener;

        TextView title;
        TextView duration;

        public HolidayViewHolder(View view, OnHolidayClickListener listener) {
            super(view);

            title = view.findViewById(R.id.tvTitle);
            duration  = view.findViewById(R.id.tvDuration);

            this.listener = listener;
            view.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            // NO_POSITION means the row is not bound to a current item, for example just after
            // removal, so the click is dropped.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
             if(listener!=null) {
                 listener.onItemClick(holidays.get(getAdapterPosition()), getAdapterPosition());
             }
        }


    }

}
