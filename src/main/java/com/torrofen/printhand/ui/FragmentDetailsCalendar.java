/*
 * Builds a print form for either the device calendar or the call log, chosen by the type string
 * from getType2(), with a preset date range and optional start and end dates. The preset index
 * picks fromTime and toTime in applyRange, and refreshViews shows them. The date pickers change
 * the same fields directly. The print button checks the range, queries the matching content
 * provider only to see whether any rows exist, then starts a preview activity with the range in
 * epoch milliseconds. After the activity is created, the fragment either swaps itself for a
 * restricted-access screen or asks for the read permission it needs.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import util.PermissionUtils;
import app.log.AnalyticsTracker;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.widget.OptionView;

import java.util.Date;
import java.util.TimeZone;

public class FragmentDetailsCalendar extends FragmentDetails {

	OptionView rangeOption;
	OptionView fromOption;
	OptionView toOption;
	
	Activity activity;
	View view;
	
	/**
	 * Bounds of the current local day, 00:00:00 and 23:59:59, which every preset copies and
	 * shifts; they are set once per view creation in initToday.
	 */
	Time todayStart;
	Time todayEnd;
	
	Time fromTime;
	Time toTime;
	
	/**
	 * Both flags come from the same type string, so at most one is true; when neither is, the
	 * print button queries nothing and reports empty data.
	 */
	boolean isCalendar;
	boolean isCallLog;
	
	/**
	 * Calendar presets use 0 to 4 and call log presets use 10 to 14, so the label array index is
	 * rangeIndex for calendar and rangeIndex minus 10 for call log.
	 */
	int rangeIndex;
	String[] rangeLabels;
	
	/**
	 * Copies the date into todayEnd before changing its time fields, so both share the same day,
	 * month and year.
	 */
	private void initToday() {
		Date today = new Date();
		todayStart = new Time();
		todayStart.set(today.getTime());
		todayStart.minute = 0;
		todayStart.hour = 0;
		todayStart.second = 0;
		todayEnd = new Time(todayStart);
		todayEnd.hour = 23;
		todayEnd.minute = 59;
		todayEnd.second = 59;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With no parent container nothing is inflated and none of the fields below are set.
		if(container==null) {
			return null;
		}

		activity = getActivity();
		isCalendar = "calendar".equals(getType2());
		isCallLog = "call_log".equals(getType2());

		view = inflater.inflate(R.layout.fragment_details_calendar, container, false);
		
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Defaults to the week preset: 2 is the week from today for calendar, 12 is the week up to
		// today for call log.
		rangeIndex = (isCalendar ? 2 : 12);
		rangeLabels = getResources().getStringArray(isCalendar ? R.array.calendar_ranges : R.array.call_log_ranges);
		
		rangeOption = (OptionView)view.findViewById(R.id.option_range);
		rangeOption.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
				dialogBuilder.setTitle(R.string.date_range);
				// The checked row is the label index, so for call log index 12 the dialog marks
				// row 2.
				dialogBuilder.setSingleChoiceItems(rangeLabels, (isCalendar ? rangeIndex : rangeIndex - 10), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Maps the chosen row back into the type's index range; for example, row 1
						// in call log mode becomes 11, which is yesterday.
						rangeIndex = (isCalendar ? which : which + 10);
						applyRange();
						refreshViews();
					}
				});
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
				
			}
		});

		fromOption = (OptionView)view.findViewById(R.id.option_from);
		fromOption.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Time.month and DatePicker both count months from zero, so the fields pass
				// straight through.
				new DatePickerDialog(
					activity, 
					fromDateListener, 
					fromTime.year, 
					fromTime.month, 
					fromTime.monthDay
				).show();
			}
		});

		toOption = (OptionView)view.findViewById(R.id.option_to);
		toOption.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new DatePickerDialog(
					activity, 
					toDateListener, 
					toTime.year, 
					toTime.month, 
					toTime.monthDay
				).show();
			}
		});
		
		// The order matters: applyRange copies todayStart and todayEnd, and refreshViews formats
		// fromTime and toTime, so neither may run before the step above it.
		initToday();
		applyRange();
		
		refreshViews();
		
		view.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				
				try {

					((BaseActivity)activity).showProgress(getResources().getString(R.string.processing));
					
					// An end before the start stops here with a message, before any provider is
					// queried.
					if (toTime.before(fromTime)) {
						Toast.makeText(activity, R.string.incorrect_date_range, Toast.LENGTH_LONG).show();
						((BaseActivity)activity).hideProgress();
						return;
					}
					
					((BaseActivity)activity).showProgress(getResources().getString(R.string.processing));
					
					// These epoch-millisecond bounds serve both the queries and the extras handed
					// to the preview activity.
					long startTime = fromTime.toMillis(false);
					long endTime = toTime.toMillis(false);
					
					Cursor cursor = null;
						
					if (isCalendar) {

						// The instances-by-day URI takes Julian day numbers, computed with the
						// local zone offset in seconds at each bound, so whole local days are
						// covered.
						int startDay = Time.getJulianDay(startTime, TimeZone.getDefault().getOffset(startTime)/1000);
						int endDay = Time.getJulianDay(endTime, TimeZone.getDefault().getOffset(endTime)/1000);
						
						// Asks only for the attendee-status column and drops declined instances;
						// the cursor serves only to count rows.
						cursor = requireContext().getContentResolver().query(
							Uri.withAppendedPath(CalendarContract.Instances.CONTENT_BY_DAY_URI, "//"+startDay+"//"+endDay),
							new String[] { CalendarContract.Instances.SELF_ATTENDEE_STATUS },
							CalendarContract.Instances.SELF_ATTENDEE_STATUS + "!=" + CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED,
							null,
							null
						);
						
					} else if (isCallLog) {
							
						// Both bounds are strict, so a call logged exactly at startTime or endTime
						// is not counted.
						cursor = requireContext().getContentResolver().query(
							CallLog.Calls.CONTENT_URI,
							new String[] { CallLog.Calls.NUMBER },
							CallLog.Calls.DATE + " > " + startTime + " AND " + CallLog.Calls.DATE + " < " + endTime,
							null,
							null
						);
						
					}
					
					// The count is taken before the cursor is closed, because the result is needed
					// only as a yes-or-no.
					boolean hasData = (cursor!=null && cursor.getCount()>0);
					if (cursor!=null) {
						cursor.close();
					}
						
					((BaseActivity)activity).hideProgress();
					
					if (hasData) {

						Intent intent = new Intent();
						if (isCalendar) {
							intent.setClass(activity, ActivityPreviewCalendar.class);
						} else if (isCallLog) {
							intent.setClass(activity, ActivityPreviewCallLog.class);
						}
						intent.putExtra("type", getType2());
						intent.putExtra("start", startTime);
						intent.putExtra("end", endTime);
						
						// The preview gets the type and the millisecond range, and it runs its own
						// query from them.
						startActivityForResult(intent, 10);
						
					} else {
						
						((BaseActivity)activity).hideProgress();
			    		
			    		Toast.makeText(getActivity(), isCalendar ? R.string.nothing_to_print__calendar_is_empty : R.string.nothing_to_print__call_log_is_empty, Toast.LENGTH_LONG).show();
						
					}
						
				} catch (Exception e) {
					((BaseActivity)activity).hideProgress();
					AnalyticsTracker.logError(e);
		        }
				
			}
		});
		
		return view;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		// The request code matches the one used in onActivityCreated, and a notice explains which
		// access is missing.
		if (requestCode == 34556 && !PermissionUtils.hasPermissions(requireContext(), permissions)) {
			showPermissionRequired(permissions, (isCallLog ? R.string.phone_access_required_to_print_call_log : R.string.calendar_access_required_to_print_calendar));
		}
		
	}
		
	/**
	 * Cases not listed here, including the custom indexes 4 and 14, leave fromTime and toTime
	 * unchanged. normalize(false) carries shifted days across month and year ends.
	 */
	void applyRange() {
		
		switch(rangeIndex) {
		
		case 0: // today
			fromTime = new Time(todayStart);
			toTime = new Time(todayEnd);
			break;
		
		case 1: // tomorrow
			fromTime = new Time(todayStart);
			fromTime.monthDay += 1;
			fromTime.normalize(false);
			toTime = new Time(todayEnd);
			toTime.monthDay += 1;
			toTime.normalize(false);
			break;
		
		case 2: // week from today
			fromTime = new Time(todayStart);
			toTime = new Time(todayEnd);
			toTime.monthDay += 6;
			toTime.normalize(false);
			break;
		
		case 3: // 30 days from today
			fromTime = new Time(todayStart);
			toTime = new Time(todayEnd);
			toTime.monthDay += 29;
			toTime.normalize(false);
			break;
			
			
		case 10: // today
			fromTime = new Time(todayStart);
			toTime = new Time(todayEnd);
			break;

		case 11: // yesterday
			fromTime = new Time(todayStart);
			fromTime.monthDay -= 1;
			fromTime.normalize(false);
			toTime = new Time(todayEnd);
			toTime.monthDay -= 1;
			toTime.normalize(false);
			break;

		// For example, if today is 3 March in a non-leap year, fromTime becomes 25 February
		// 00:00:00 and toTime stays 3 March 23:59:59, which is seven days counted inclusively.
		case 12: // week up to today
			fromTime = new Time(todayStart);
			fromTime.monthDay -= 6;
			fromTime.normalize(false);
			toTime = new Time(todayEnd);
			break;

		case 13: // 30 days up to today
			fromTime = new Time(todayStart);
			fromTime.monthDay -= 29;
			fromTime.normalize(false);
			toTime = new Time(todayEnd);
			break;
		}
		
	}
	
	protected void refreshViews() {
		rangeOption.setValue(rangeLabels[isCalendar ? rangeIndex : rangeIndex - 10]);
		// The from and to pickers are enabled only for the custom entry, index 4 for calendar and
		// 14 for call log.
		boolean isCustomRange = rangeIndex == 4 || rangeIndex == 14;
		fromOption.setValue(fromTime.format("%x"));
		fromOption.setEnabled(isCustomRange);
		toOption.setValue(toTime.format("%x"));
		toOption.setEnabled(isCustomRange);
	}
			
	private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
		
        // Only the date fields change, so the start keeps its 00:00:00 time from the last preset.
        public void onDateSet(DatePicker view, int year, int month, int day) {
        	
        	fromTime.year = year;
        	fromTime.month = month;
        	fromTime.monthDay = day;
        	refreshViews();
        	
        }
    };

	private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
		
        public void onDateSet(DatePicker view, int year, int month, int day) {
        	
        	toTime.year = year;
        	toTime.month = month;
        	toTime.monthDay = day;
        	refreshViews();
        	
        }
    };
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If the app component reports no call-log permission, this fragment is replaced by the
		// restricted-access screen instead of asking for permission.
		if (isCallLog && ((App)requireActivity().getApplication()).getAppComponent().getLacksCallLogPermission()) {
			if (isAdded()) {
				FragmentTransaction ft = getParentFragmentManager().beginTransaction();
				// The container id depends on which activity hosts the fragment.
				ft.replace(
					(activity instanceof ActivityDetails || activity instanceof ActivityPrinterDetails) ? R.id.details_content : R.id.details, 
					new FragmentDetailsSmsAndCallsRestricted()
				);
				ft.commitAllowingStateLoss();
			}
		} else {
			// Otherwise the single permission for this type is requested if missing, and the
			// answer arrives in onRequestPermissionsResult.
			String permission = isCallLog ? Manifest.permission.READ_CALL_LOG : Manifest.permission.READ_CALENDAR;
			if (!PermissionUtils.hasPermission(requireContext(), permission)) {
				requestPermissions(new String[] {permission}, 34556);
			}
		}
	}
}
