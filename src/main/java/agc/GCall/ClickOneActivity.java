/*
 * Works as the widget's settings screen: a list of options opens numbered dialogs that
 * onCreateDialog builds on first use, and each dialog's buttons act on the shared preferences
 * store "GCallPrefs" or on the GoogleCalendar helper. The login dialog saves the user name and
 * password, authenticates, and then stores every calendar found as the selection. The calendar
 * dialog reads that stored selection back to pre-check its items and rewrites it on OK. Other
 * dialogs post feedback over HTTP, create an event whose time is converted to GMT, or store the
 * sync interval in hours.
 */
package agc.GCall;

import agc.GCall.GDataExtractor.GoogleCalendar;
import agc.GCompenents.GCallOptions;
import agc.GCompenents.OptionsAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class ClickOneActivity extends Activity {
    /**
     * Labels are shown in the list and also compared in the click handler, so both sides read the
     * same field and a changed label stays in step.
     */
    String GOOGLE_LOGIN = "Google Login";
	String SELECT_CALENDAR = "Select Calendar";
	String NEW_EVENT = "Add new Event";
	String SYNC = "Sync Interval";
	String HELP = "Help";
	String ABOUT = "About";
	String COMMENTS = "Your Comments";
	String BUGS = "Report Bugs";
	String DONATE = "Donate via PayPal";
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; each must be distinct.
	 * The help and donate ids reach cases that build no dialog.
	 */
	final int GOOGLE_LOGIN_DIALOG_INDEX = 1;
    final int SELECT_CALENDAR_DIALOG_INDEX = 2;
    final int HELP_DIALOG_INDEX = 3;
    final int ABOUT_DIALOG_INDEX = 4;
    final int DONATE_DIALOG_INDEX = 5;
    final int COMMENTS_DIALOG_INDEX = 6;
    final int ADD_EVENT_DIALOG_INDEX = 7;
    final int BUGS_DIALOG_INDEX = 8;
    final int SYNC_DIALOG_INDEX = 9;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure);
        // List order is the on-screen order; the click handler maps a position back to its label,
        // so positions carry no fixed meaning.
        ArrayList<GCallOptions> options = new ArrayList<GCallOptions>();
        options.add(new GCallOptions(GOOGLE_LOGIN, R.drawable.option_login));
        options.add(new GCallOptions(SELECT_CALENDAR, R.drawable.option_selectcal));
        options.add(new GCallOptions(NEW_EVENT, R.drawable.option_addnewevent));
        options.add(new GCallOptions(SYNC, R.drawable.option_timeinterval));
        options.add(new GCallOptions(COMMENTS, R.drawable.option_comment));
        options.add(new GCallOptions(BUGS, R.drawable.option_reportbug));
        options.add(new GCallOptions(ABOUT, R.drawable.option_about));
        options.add(new GCallOptions(DONATE, R.drawable.option_donate));
        
        ListView optionsList = (ListView) this.findViewById(R.id.optionsList);
        optionsList.setAdapter(new OptionsAdapter(this.getApplicationContext(), options));
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Dispatch goes by label text rather than position, so reordering the list above
        		// does not change which dialog opens.
        		String clickedOption = options.get(position).getOptionValue();
        		if(clickedOption.equals(GOOGLE_LOGIN))
        			showDialog(GOOGLE_LOGIN_DIALOG_INDEX);
        		else if(clickedOption.equals(ABOUT))
        			showDialog(ABOUT_DIALOG_INDEX);
        		else if(clickedOption.equals(SELECT_CALENDAR))
        		{
        			// Android keeps a dialog after its first onCreateDialog call and shows it
        			// again. Removing it first forces a rebuild, so the calendars and their
        			// checked state are fetched again on every open. Other dialogs are reused as
        			// first built.
        			removeDialog(SELECT_CALENDAR_DIALOG_INDEX);
        			showDialog(SELECT_CALENDAR_DIALOG_INDEX);
        		}
        		else if(clickedOption.equals(COMMENTS))
        			showDialog(COMMENTS_DIALOG_INDEX);
        		else if(clickedOption.equals(BUGS))
        			showDialog(BUGS_DIALOG_INDEX);
        		else if(clickedOption.equals(NEW_EVENT))
        			showDialog(ADD_EVENT_DIALOG_INDEX);
        		else if(clickedOption.equals(SYNC))
        			showDialog(SYNC_DIALOG_INDEX);
        		else if(clickedOption.equals(DONATE))
        		{
        			String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donations%40widget-author%2eexample&lc=US&item_name=GCalendar%20Widget%20for%20Android&no_note=0&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHostedGuest";
        		    // The donation page opens in whatever app handles a view intent for it;
        		    // nothing is returned to this activity.
        		    Intent i = new Intent(Intent.ACTION_VIEW);
        		    i.setData(Uri.parse(url));
        		    startActivity(i);
        		}
        	}
        });
    }
    
    /**
     * Runs once per id until that dialog is removed. Falling through to super returns null, so
     * nothing is shown. That happens for help and donate, and for the calendar case when login
     * details are missing, authentication fails or fetching throws.
     */
    protected Dialog onCreateDialog(int id) {
	    // Mode 0 is private mode; every handler below reopens this store by name, so all of them
	    // share one set of values.
	    SharedPreferences settings = getSharedPreferences("GCallPrefs", 0);
	    
	    	switch(id) {
	    	case GOOGLE_LOGIN_DIALOG_INDEX:
	    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
	    		alert.setTitle("Google Account details");
	    		
	            final View passwordDiaogView = getLayoutInflater().inflate(R.layout.passworddialog, null);
	            
	            TextView userNameField = (TextView) passwordDiaogView.findViewById(R.id.txtUserName);
	            TextView passwordField = (TextView) passwordDiaogView.findViewById(R.id.txtPassword);
	            
	            // Fields are filled once, when the dialog is first built, with an empty string
	            // when nothing is stored.
	            userNameField.setText(settings.getString("GCalUserName", ""));
	            passwordField.setText(settings.getString("GCalPassword", ""));
	            
	            alert.setView(passwordDiaogView);
	            
	            alert.setPositiveButton("Ok",
	            		new DialogInterface.OnClickListener() {
	            	
	            			public void onClick(DialogInterface dialog,
	            			int whichButton) {
	            				prompt("Authenticating, Please Wait...");
	            				// Fields are looked up again from the inflated view to read what
	            				// the user typed at click time.
	            				TextView userNameField = (TextView) passwordDiaogView.findViewById(R.id.txtUserName);
	            				TextView passwordField = (TextView) passwordDiaogView.findViewById(R.id.txtPassword);
	            				SharedPreferences settings = getSharedPreferences("GCallPrefs", 0);
	            				SharedPreferences.Editor editor = settings.edit();
	            				editor.putString("GCalUserName", userNameField.getText().toString());
	            				editor.putString("GCalPassword", passwordField.getText().toString());
	            				// Credentials must be committed before authenticating, because
	            				// googleCalendarAuthenticate reads them back from preferences
	            				// rather than taking them as arguments.
	            				editor.commit();
	            				
	            				boolean isSuccess = googleCalendarAuthenticate(true);
	            				
	            				if(isSuccess)
	            				{
	            					prompt("Thank You, Account verified successfully.");
	            					try {
										// Every calendar returned is stored as selected, replacing
										// any earlier selection. For calendars A and B with second
										// fields x and y, the stored string is A:-:x:-:B:-:y:-:.
										Vector<String []> allcals = GoogleCalendar.ownAllCalendars();
										String toBeSaved = "";
										for(int i = 0; i<allcals.size(); i++)
										{
											toBeSaved += allcals.elementAt(i)[0] + ":-:" + allcals.elementAt(i)[1] + ":-:";
										}
										SharedPreferences.Editor newEditor = settings.edit();
					     	 			newEditor.putString("GCallselectedCal", toBeSaved);
					     	 			newEditor.commit();
					     	 			prompt("All Calendars are selected by default.");
									} catch (Exception e) { 
										e.printStackTrace();
									}
	            				}
	            				else
	            				{
	            					prompt("Sorry, Account verification failed.");
	            				}
	            		} });
	            
	            alert.setNegativeButton("Cancel",
	   			new DialogInterface.OnClickListener() {
	   			public void onClick(DialogInterface dialog,
	   			                    int whichButton) {
	   			}
	            });
	            
	            return alert.create();
			
	    	case SELECT_CALENDAR_DIALOG_INDEX:
	    		// With no user name or password stored, the login dialog is shown instead and this
	    		// case yields no dialog.
	    		if(settings.getString("GCalUserName", "").equals("")|| settings.getString("GCalPassword", "").equals(""))
				{
					prompt("Please setup the Google Account first.");
					showDialog(GOOGLE_LOGIN_DIALOG_INDEX);
					break;
				}
				prompt("Please wait, Fetching Calendars...");
				// Passes force false, unlike the login and new-event paths.
				boolean isSuccess = googleCalendarAuthenticate(false);
				if(!isSuccess)
				{
					prompt("Sorry, Account verification failed.");
					break;
				}
				// Holds the calendars currently checked. doAutoSelectionOfCals fills it from
				// preferences, multi-choice clicks change it, and OK saves it. It is final so the
				// listeners can capture it.
				final Vector<String []> allcalsForselection = new Vector<String []>();
				Vector<String []> allcals;
				try {
					allcals = GoogleCalendar.ownAllCalendars();
					String allcalsString = "";
					for(int i=0; i<allcals.size(); i++)
					{
						// Names are joined and split on newlines to build one label per calendar
						// in allcals order, so an item index matches the allcals index.
						allcalsString = allcalsString + allcals.elementAt(i)[0] + "\n";
					}
					final Vector<String []> allcalsConstant = allcals;
					CharSequence[] _options = allcalsString.split("\n");
					// Java starts every entry as false; only calendars matched by the stored
					// selection are switched on.
					boolean[] _selections =  new boolean [_options.length];
					doAutoSelectionOfCals(_selections, allcalsConstant, allcalsForselection);
					AlertDialog.Builder calSelectionDialog = new AlertDialog.Builder(this);
					calSelectionDialog.setTitle("Calendars");
					calSelectionDialog.setMultiChoiceItems(_options, _selections, new DialogInterface.OnMultiChoiceClickListener() {
				        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				            if (isChecked) {
				            	// Checking appends the calendar entry itself, so the saved order
				            	// follows click order, not list order.
				            	allcalsForselection.add(allcalsConstant.elementAt(which));
				            }
				             else {
				                // Unchecked: drop the calendar from the selection
				            	for(int i = 0; i < allcalsForselection.size(); i++)
				            	{
				            		// Matching is by name, and only the first match is removed;
				            		// the return ends the scan right after removal.
				            		if(allcalsForselection.elementAt(i)[0].equals(allcalsConstant.elementAt(which)[0])) {
				            			allcalsForselection.removeElementAt(i);
				            			return;
				            		}
				            	}
				            }
				        }
					});
					
					calSelectionDialog.setPositiveButton("OK",
		            		new DialogInterface.OnClickListener() {
		            	
		            			public void onClick(DialogInterface dialog,
		            			int whichButton) {
		            				// Rebuilds the stored string from the current selection in the
		            				// same name, second field, separator layout the login dialog
		            				// writes. With nothing checked it stores an empty string.
		            				String toBeSaved = "";
		            				for(int i = 0; i<allcalsForselection.size(); i++)
		            				{
		            					toBeSaved += allcalsForselection.elementAt(i)[0] + ":-:" + allcalsForselection.elementAt(i)[1] + ":-:" ;
		            				}
		            				SharedPreferences settings = getSharedPreferences("GCallPrefs", 0);
				     	 			SharedPreferences.Editor editor = settings.edit();
				     	 			editor.putString("GCallselectedCal", toBeSaved);
				     	 			editor.commit();
		            		} });
		            
		            calSelectionDialog.setNegativeButton("Cancel",
		   			new DialogInterface.OnClickListener() {
		   			public void onClick(DialogInterface dialog,
		   			                    int whichButton) {
		   			}
		            });
		            
					return calSelectionDialog.create();
				} catch (Exception e1) {
					// Any failure while listing or building leaves this case with no dialog after
					// the toast.
					prompt("No Calendars found...");
				} 
				break;
			case HELP_DIALOG_INDEX:
		    	break;
			case ABOUT_DIALOG_INDEX:
		        final View AboutView = getLayoutInflater().inflate(R.layout.about, null);
		        // A neutral button with a null listener only dismisses the dialog.
		        return new AlertDialog.Builder(this).setView(AboutView).setNeutralButton(android.R.string.ok, null).create();
		    	
			case DONATE_DIALOG_INDEX:
		    	break;
			case COMMENTS_DIALOG_INDEX:
			case BUGS_DIALOG_INDEX:
				AlertDialog.Builder commentDialog = new AlertDialog.Builder(this);
				// Comments and bug reports share one layout and one handler; the id picks the
				// title here and the Type value sent.
				if(id==BUGS_DIALOG_INDEX)
					commentDialog.setTitle("Report Bugs");
				else
					commentDialog.setTitle("Your Comments");
	    		
	    		final View commentDiaogView = getLayoutInflater().inflate(R.layout.comments_dialog, null);
	            
	            commentDialog.setView(commentDiaogView);
	            
	            commentDialog.setPositiveButton("Submit",
	            		new DialogInterface.OnClickListener() {
	            	
	            			public void onClick(DialogInterface dialog,
	            			int whichButton) {
	            				prompt("Please Wait, Sending data");
	            				TextView userNameField = (TextView) commentDiaogView.findViewById(R.id.txtUserName);
	            				TextView commentsField = (TextView) commentDiaogView.findViewById(R.id.txtComments);
	            				  try {
	            					  // The body is form-encoded as UserName, Comment and Type
	            					  // pairs. For user "a b", comment "hi" and the comments id,
	            					  // it becomes UserName=a+b&Comment=hi&Type=COMMENTS.
	            					  String data = URLEncoder.encode("UserName", "UTF-8") + "=" + URLEncoder.encode(userNameField.getText().toString(), "UTF-8");
	            					  data += "&" + URLEncoder.encode("Comment", "UTF-8") + "=" + URLEncoder.encode(commentsField.getText().toString(), "UTF-8");
	            					  // id is the method parameter captured by the listener. Each
	            					  // cached dialog keeps the type it was built with.
	            					  if(id==COMMENTS_DIALOG_INDEX)
	            						  data += "&" + URLEncoder.encode("Type", "UTF-8") + "=" + URLEncoder.encode("COMMENTS", "UTF-8");
	            					  else
	            						  data += "&" + URLEncoder.encode("Type", "UTF-8") + "=" + URLEncoder.encode("BUG", "UTF-8");
	            					  
	            					  URL url = new URL("http://feedback-server.example/saveComments");
	            				      URLConnection conn = url.openConnection();
	            				      // setDoOutput must be set before getOutputStream; for an
	            				      // HTTP connection it also turns the request into a POST.
	            				      conn.setDoOutput(true);
	            				      OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	            				      wr.write(data);
	            				      wr.flush();
	            				      
	            				      // Reading the input stream completes the request and waits
	            				      // for the reply. The whole body, joined without line breaks,
	            				      // is shown as a toast.
	            				      BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	            				      String line;
	            				      String allData = "";
	            				      while ((line = rd.readLine()) != null) {
	            				          allData += line;
	            				      }
	            				      wr.close();
	            				      rd.close();
	            				      prompt(allData);
	            				      alert("Comments Posted", "Please visit www.feedback-server.example to view your comments.");
	            				  } catch (UnsupportedEncodingException e) {
	            					// The two specific catches show the same toast; the general
	            					// catch below adds the exception message.
	            					prompt("Failed!");
	            					  e.printStackTrace();
	            				  }
	            				  catch (MalformedURLException e) {
	            					  prompt("Failed!");
	            				      e.printStackTrace();
	            				  } catch (Exception e) {
	            					  prompt("Failed!" + e.getMessage());
	            					  e.printStackTrace();
								}
	            				
	            				
	            		} });
	            
	            commentDialog.setNegativeButton("Cancel",
	   			new DialogInterface.OnClickListener() {
	   			public void onClick(DialogInterface dialog,
	   			                    int whichButton) {
	   			}
	            });
	            
	            return commentDialog.create();
			case ADD_EVENT_DIALOG_INDEX:
				AlertDialog.Builder addNewEventDlg = new AlertDialog.Builder(this);
				addNewEventDlg.setTitle("New Event");
				// c only seeds the initial date and time; the pickers take a fresh current instant
				// each time they open.
				final Calendar c = Calendar.getInstance();
				
				final View addNewEventDiaogView = getLayoutInflater().inflate(R.layout.new_event, null);
				addNewEventDlg.setView(addNewEventDiaogView);
				
				final EditText eventContents = (EditText) addNewEventDiaogView.findViewById(R.id.eventContents);
				final Button editDateButton = (Button) addNewEventDiaogView.findViewById(R.id.butChangeDate);
				final Button editTimeButton = (Button) addNewEventDiaogView.findViewById(R.id.butChangeTime);
				
				final TextView dateField = (TextView) addNewEventDiaogView.findViewById(R.id.txtDate);
				final TextView timeField = (TextView) addNewEventDiaogView.findViewById(R.id.txtTime);
				
				// The date text is day-month-year with a one-based month and no padding, so the
				// 5th of March shows 5-3- followed by the year. Submit parses it by splitting on
				// "-".
				dateField.setText(c.get(Calendar.DAY_OF_MONTH)+"-"+(c.get(Calendar.MONTH)+1)+"-"+c.get(Calendar.YEAR));
				// Time is shown as 24-hour H:M without padding, so 9:05 shows 9:5; submit parses
				// it back by splitting on ":".
				timeField.setText(c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE));
				
				editDateButton.setOnClickListener(new View.OnClickListener() {
				    public void onClick(View clickedView) {
				    	 final DatePickerDialog.OnDateSetListener mDateSetListener =
				             new DatePickerDialog.OnDateSetListener() {
				                 public void onDateSet(DatePicker view, int year, 
				                                       int monthOfYear, int dayOfMonth) {
				                     // The picker's monthOfYear is zero-based, hence the +1 to
				                     // match the text format.
				                     dateField.setText(dayOfMonth+"-"+(monthOfYear+1)+"-"+year);
				                 }
				             };
				             
				        // The picker opens at today's date, not at the date already in the field.
				        Calendar c = Calendar.getInstance();
				        int cyear = c.get(Calendar.YEAR);
				        int cmonth = c.get(Calendar.MONTH);
				        int cday = c.get(Calendar.DAY_OF_MONTH);
				            
				        DatePickerDialog d = new DatePickerDialog(
				        		addNewEventDiaogView.getContext(),
				                mDateSetListener,
				                cyear, cmonth, cday);
				        d.show();  
				    }
				});
				
				editTimeButton.setOnClickListener(new View.OnClickListener() {
				    public void onClick(View clickedView) {
				    	 final TimePickerDialog.OnTimeSetListener mTimeSetListener =
				             new TimePickerDialog.OnTimeSetListener() {
				                 public void onTimeSet(TimePicker timePickerView, int hourOfDay, int minute) {
				                	 timeField.setText(hourOfDay+":"+minute);
				                 }
				             };
				             
				        Calendar c = Calendar.getInstance();
				        int cHour = c.get(Calendar.HOUR_OF_DAY);
				        int cMin = c.get(Calendar.MINUTE);
				            
				        TimePickerDialog t = new TimePickerDialog(
				        		addNewEventDiaogView.getContext(),
				                mTimeSetListener,
				                cHour, cMin, false);
				        t.show();  
				    }
				});
				
				
				addNewEventDlg.setPositiveButton("Submit", 
	            		new DialogInterface.OnClickListener() {
	            	
	            			public void onClick(DialogInterface dialog,
	            			int whichButton) {
	            				
	            				boolean isSuccess = googleCalendarAuthenticate(true);
	            				if(!isSuccess)
	            				{
	            					prompt("Sorry, Account verification failed.");
	            					return;
	            				}else{
	            					// An empty description is rejected before any parsing or
	            					// network call.
	            					if(eventContents.getText()!= null && eventContents.getText().length() != 0)
	            					{
			            				try
			            				{
											// Field texts are parsed back; a non-numeric part
											// throws and lands in the catch below.
											String[] dateArray = dateField.getText().toString().trim().split("-");
											String[] timeArray = timeField.getText().toString().trim().split(":");
											
					            			Calendar localTime = Calendar.getInstance(); 
					                        //populate the `localTime` with date & time in local time zone
					                        localTime.set(Calendar.HOUR_OF_DAY, new Integer(timeArray[0]));
					                        localTime.set(Calendar.MINUTE,new Integer(timeArray[1]));
					                        localTime.set(Calendar.YEAR,new Integer(dateArray[2]));
					                        // The month text is one-based and Calendar months are
					                        // zero-based, hence the -1.
					                        localTime.set(Calendar.MONTH,((new Integer(dateArray[1]))-1));
					                        localTime.set(Calendar.DAY_OF_MONTH,new Integer(dateArray[0]));
					                        
					                        //Get gregorianCalendar with GMT Time Zone
					                        GregorianCalendar GMTTime = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
					                        // Copying the instant into a GMT calendar shifts its
					                        // fields: 10:30 local at UTC+2 gives 8:30, and the
					                        // date can move by a day. Seconds and milliseconds
					                        // keep the current time's values, because localTime
					                        // started as now.
					                        GMTTime.setTimeInMillis(localTime.getTimeInMillis());
					                        
					                        //create event with this time
					                        if(GoogleCalendar.createEvent(eventContents.getText().toString(), GMTTime.get(Calendar.YEAR), GMTTime.get(Calendar.MONTH), GMTTime.get(Calendar.DAY_OF_MONTH), GMTTime.get(Calendar.HOUR_OF_DAY), GMTTime.get(Calendar.MINUTE)))
					                        	prompt("Event is sent to Google Calendar.");
			            				} catch (Exception e) {
											// Reached on parse failures or on exceptions from
											// createEvent; a false result from createEvent shows
											// no toast.
											prompt("Error! Event was not Created");
										} 
	            					}else{
	            						prompt("Please enter an Event");
	            						return;
	            					}
	            				}
	            				
	            		} });
	            
				addNewEventDlg.setNegativeButton("Cancel",
	   			new DialogInterface.OnClickListener() {
	   			public void onClick(DialogInterface dialog,
	   			                    int whichButton) {
	   			}
	            });
	            
				return addNewEventDlg.create();
			case SYNC_DIALOG_INDEX:
				final AlertDialog.Builder syncDlg = new AlertDialog.Builder(this);
				syncDlg.setTitle("Sync Interval");
				syncDlg.setMessage("Enter the Time Interval (in Hours) to Sync your widget to Google Calendar.");

				// Set an EditText view to get user input 
				final EditText input = new EditText(this);
				syncDlg.setView(input);
				// Shows the stored interval, defaulting to 1 hour when none is saved; like other
				// cached dialogs, the field is filled only at first build.
				input.setText(String.valueOf(settings.getInt("GCalInterval", 1)));
	            syncDlg.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
		                String value = input.getText().toString();
		                int syncHours;
		                try{
		                	// Blank or non-digit text fails parsing, so the handler returns with a
		                	// toast and stores nothing.
		                	syncHours = new Integer(value);
		                }catch (Exception e) {
		                	prompt("Please enter a numeric value");
		                	return;
						}
		                
		                // The accepted range is 1 to 20 inclusive, so 0 or 21 is refused.
		                if(syncHours < 1 || syncHours > 20)
		                {
		                	prompt("Sync Interval can be only between 1 and 20 hours");
		                	return;
		                }
		                
		                SharedPreferences settings = getSharedPreferences("GCallPrefs", 0);
	   	 	 			SharedPreferences.Editor editor = settings.edit();
	   	 	 			editor.putInt("GCalInterval", syncHours);
	   	 	 			editor.commit();
	   	 	 			
	   	 	 			// The value is only stored here; the message tells the user that the
	   	 	 			// widget must restart before it applies.
	   	 	 			alert(null, "Please close and restart the GCalendar Widget for the Sync Interval settings to take effect.");
		            	}
	            	});

		
	            	syncDlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int whichButton) {
	            			// Canceled.
	   			}
				});

		        return syncDlg.create();
		    }
	    	
			// Reached by the cases that break out of the switch.
			return super.onCreateDialog(id);
	    	
	    }
    
    /**
     * Pre-checks calendars whose names appear in the stored selection and adds their entries to
     * allcalsForselection. The string is split on ":-:" and each even index is a name, so
     * A:-:x:-:B:-:y:-: yields A and B. selections needs at least allcals.size() slots. A stored
     * name adds every calendar with that name.
     */
    private void doAutoSelectionOfCals(boolean[] selections, Vector<String []> allcals, Vector<String []> allcalsForselection) {
    	SharedPreferences settings = getSharedPreferences("GCallPrefs", 0);
    	String[] obtainedSelections = settings.getString("GCallselectedCal", "").split(":-:");
    	for(int i = 0; i < obtainedSelections.length; i+=2)
        {
        	for(int j = 0; j<allcals.size(); j++)
        	{
        		if(obtainedSelections[i].equals(allcals.elementAt(j)[0]))
        		{
        			allcalsForselection.add(allcals.elementAt(j));
        			selections[j] = true;
        		}
        	}
        }
	}
    
    /**
     * Loads the stored credentials into GoogleCalendar and returns what authenticate reports. Any
     * exception is swallowed and counts as failure, so callers see only true or false.
     */
    private boolean googleCalendarAuthenticate(boolean force)
	{
		SharedPreferences settings = getSharedPreferences("GCallPrefs", 0);
		GoogleCalendar.setLogin(settings.getString("GCalUserName", ""), settings.getString("GCalPassword", ""));
		try {
			return GoogleCalendar.authenticate(force);
		} catch (Exception e) {
		}
		return false;
	}
    
    private void prompt(String message) {
        // Long-duration toast used for every status message on this screen.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}
    
    /**
     * Shows a message in a plain dialog with an OK button; a null title leaves the title unset.
     */
    private void alert(String title, String message)
    {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
    	if(title!=null)
    		alertDialog.setTitle(title);
    	TextView txtMessage = new TextView(this);
    	txtMessage.setText(message);
    	// The builder's show() call below creates and displays the dialog the user sees.
    	alertDialog.setView(txtMessage).setNeutralButton(android.R.string.ok, null).create();
    	alertDialog.show();
    }
}
