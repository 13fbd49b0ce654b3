/*
 * Shows a date picker dialog for an EditText in the host activity and writes the chosen date back
 * into that view as dd-MM-yyyy. newInstance puts the target view id into the arguments.
 * onCreateDialog reads that id, starts the picker from the view's text or from the calendar's
 * current date, and onDateSet formats the picked date into the same view. The dateViewId field
 * carries the target from dialog creation to the date callback, so onCreateDialog has to run
 * before onDateSet.
 */
package com.ixleria.ldms.android.fragment.search;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Captured once in the constructor, so the default date is the one current when the fragment
     * was created.
     */
    private final Calendar calendar;

    private int dateViewId;

    public DatePickerFragment() {
        calendar = Calendar.getInstance();
        dateViewId = View.NO_ID;
    }

    public static DatePickerFragment newInstance(int dateViewId) {
        Bundle args = new Bundle();
        args.putInt("DATE_VIEW_ID", dateViewId);
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        if (getArguments() == null) {
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        try {
            // NO_ID is the fallback when the argument bundle lacks the key.
            dateViewId = getArguments().getInt("DATE_VIEW_ID", View.NO_ID);
            EditText dateView = (EditText) getActivity().findViewById(dateViewId);
            String dateText = dateView.getText().toString();

            // The date view holds the date as dd-MM-yyyy
            if (!TextUtils.isEmpty(dateText)) {
                String[] dateValues = dateText.split("-");
                day = Integer.parseInt(dateValues[0]);
                // Calendar and DatePickerDialog count months from zero, so a month part of 03
                // becomes 2.
                month = Integer.parseInt(dateValues[1]) - 1;
                year = Integer.parseInt(dateValues[2]);
            }

            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            // The dialog is its own click listener for the relabelled positive button, which is
            // how DatePickerDialog commits the picked date to onDateSet.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.select), dialog);
            dialog.getDatePicker().setCalendarViewShown(false);

            return dialog;
        } catch (Exception e) {
            // A missing view, a non-numeric part or fewer than three dash-separated parts lands
            // here. Any parts parsed before the failure are kept, so the day may already come from
            // the text while the month and year are today's.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        try {
            final EditText dateView = (EditText) getActivity().findViewById(dateViewId);
            // month + 1 turns the zero-based month back into the 01 to 12 form the parser in
            // onCreateDialog expects.
            dateView.setText(insertPrefix(day) + "-" + insertPrefix(month + 1) + "-" + year);
        } catch (Exception e) {
            App.logToGoogleAnalytics(e);
        }
    }

    /**
     * Pads to two digits: 7 becomes "07" and 12 stays "12".
     */
    private String insertPrefix(int timePart) {
        return (timePart < 10 ? "0" : "") + timePart;
    }
}
