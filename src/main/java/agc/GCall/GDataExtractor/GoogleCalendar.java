package agc.GCall.GDataExtractor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * This class deals with all the connections to Google Calendars (Google Gdata).
 *
 */

public final class GoogleCalendar
{
	/**
	 * Shared by every request in the process; stays null until authenticate reads a token.
	 */
	private static String mAuthToken 	= null;
	private static String mUsername 	= "";
	private static String mPassword 	= "";
	/**
	 * Time in milliseconds of the last successful authenticate call; authenticate(false) reuses the
	 * token for 30 minutes after it.
	 */
	private static long mLastActivity 	= 0;

	/**
	 * Only stores the credentials; the cached token and timestamp are kept, so authenticate(false)
	 * within 30 minutes still uses the old token.
	 */
	public static final void setLogin(final String username, final String password)
	{
		mUsername = username;
		mPassword = password;
	}


	//Calendar requests carry the auth token, so they always go over HTTPS.
	private static String toHttps(final String url)
	{
		if (url != null && url.regionMatches(true, 0, "http://", 0, 7))
		{
			return "https://" + url.substring(7);
		}
		return url;
	}

	//Accepts only the www.google.com host for the login connection.
	private static final HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier()
			{
				@Override
				public boolean verify(String hostname, SSLSession session)
				{
					// Exact match, so any other host, including another google.com subdomain, is
					// rejected.
					return "www.google.com".equals(hostname);
				}
			};

		/*
		 * This method will create a new Google calendar event.
		 * @param : String title : This is the name of the new event.
		 * @param : int year		: year in which event is to be created.
		 * @param : int month		: month in which event is to be created.
		 * @param : int day			: day in which event is to be created.
		 * @param : int hour 		: hour in which event is to be created.
		 * @param : int minute		: minute in which event is to be created.
		 */
		public static final boolean createEvent(final String title,
												final int year, final int month, final int day,
												final int hour, final int minute)
				throws Exception
		{
			// Skips the login when the token was used within the last 30 minutes.
			if (!authenticate(false)) //Authenticate to Google and get Session ID
			{
				return false;
			}

			// The end is one hour after the start, with the same minute; at hour 23 it falls on the next day.
			final GregorianCalendar end = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			end.set(year, month, day, hour + 1, minute);
			int Tendhour = end.get(Calendar.HOUR_OF_DAY);
			int TendMonth = end.get(Calendar.MONTH)+1;
			int TendDay = end.get(Calendar.DAY_OF_MONTH);
			// The month arrives zero-based, so 0 is written as "01".
			int Tmonth = month+1;

			//Follows a single redirect before checking the result.

			boolean redirect = false;
			String sessionUrl = "https://www.google.com/calendar/feeds/default/private/full";
			do
			{
				HttpURLConnection uc = (HttpURLConnection)new URL(sessionUrl).openConnection();
				uc.setDoOutput(true);
				uc.setUseCaches(false);
				uc.setRequestMethod("POST");
				uc.setRequestProperty("Content-Type","application/atom+xml");
				uc.setRequestProperty("Authorization", "GoogleLogin auth="+mAuthToken);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(uc.getOutputStream()));
				// Pads to two digits: year 2009, month 5, day 3 gives "2009-06-03". When hour is
				// -1 the when element gets only this date as startTime and no endTime; otherwise
				// times carry a Z suffix.
				String s = ""+year+"-"+((Tmonth/10<1)?("0"+Tmonth): (Tmonth)) + "-"+( (day/10<1)?("0"+day):day);
				String e = ""+end.get(Calendar.YEAR)+"-"+((TendMonth/10<1)?("0"+TendMonth):TendMonth)+"-"+((TendDay/10<1)?("0"+TendDay):TendDay);
				//This long string is pure ATOM XML
				bw.write("<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'>\n"+
						"<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/g/2005#event'></category>\n"+
						"<title type='text'>"+title.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace('\'','"')+"</title>\n"+
						"<content type='text'>Event created with GCalendar widget on an Android phone.</content>\n"+
						"<gd:transparency value='http://schemas.google.com/g/2005#event.opaque'></gd:transparency>\n"+
						"<gd:eventStatus value='http://schemas.google.com/g/2005#event.confirmed'></gd:eventStatus>\n"+
						"<gd:when startTime='"+s+(hour!=-1?""+"T"+( (hour/10<1)?("0"+hour):hour)+":"+ ( (minute/10<1)?("0"+minute) :minute ) +":00.000Z"+"' endTime='"+e+ "T" + ((Tendhour/10<1)?("0"+Tendhour):Tendhour) + ":" +((minute/10<1)?("0"+minute):minute) + ":00.000Z"
										:"")+"'></gd:when>\n"+
										"</entry>");

				// The body must be fully written and closed before getResponseCode sends the
				// request.
				bw.flush();
				bw.close();

				// A first 302 repeats the POST at the Location header forced to https; a second
				// 302 ends the loop and returns false.
				if (redirect == false && uc.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
				{
					redirect = true;
					sessionUrl = toHttps(uc.getHeaderField("Location"));
					continue;
				}
				// Cleared so the loop runs no further after this attempt.
				redirect = false;

				if (uc.getResponseCode() == HttpURLConnection.HTTP_CREATED)
				{
					return true;
				}
			}
			while (redirect);
			// Any status other than 201 Created counts as failure.
			return false;
		}

		/*
		 * This method returns a list of the calendars owned by this user.
		 * The return list or vector contains two-element string arrays.
		 * The [0] element contains name of calendar
		 * The [1] element contains the source url of the calendar.
		 */
		public static final Vector<String[]> ownAllCalendars() throws Exception
		{
			//Create a HttpURLConnection
			URL gcal = new URL("https://www.google.com/calendar/feeds/default/");
			// Uses the current token without calling authenticate first.
			HttpURLConnection uc = (HttpURLConnection)gcal.openConnection();
			uc.setUseCaches(false);
			uc.setRequestMethod("GET");
			uc.setRequestProperty("Content-Type", "application/xml");
			uc.setRequestProperty("Authorization", "GoogleLogin auth="+mAuthToken);

			// Each entry is { calendar name, source url }.
			return MyXMLParser.getCalendars(uc.getInputStream()); //Use MyXMLParser to get calendars
		}

		/*
		 * This method takes the source URL of a google calendar and gets all the events associated with that
		 * calendar.
		 * The start and end of the search are both set to the given date.
		 * For e.g. if the date is 2009-06-01 then that day's events are obtained by setting start and end date
		 * as 2009-06-01.
		 *
		 * @param: String calendarUrl: Source URL of the calendar from which events are obtained.
		 * @param: String currentDate : Date of search for events (MUST BE IN FORMAT 2009-09-20)
		 */
		public static final Vector<String[]> getEventsFromCalendar(final String calendarUrl, final String currentDate)
		{
			Vector<String[]> events;
			try
			{
				// The range covers the whole given day, sorted by start time ascending;
				// currentDate is inserted without encoding.
				URL gcal = new URL(toHttps(calendarUrl)+"?start-min="+currentDate+"T00:00:00" +
										"&start-max=" + currentDate +"T23:59:59" +
										"&sortorder=a&orderby=starttime");
				HttpURLConnection uc = (HttpURLConnection)gcal.openConnection();
				uc.setUseCaches(false);
				uc.setRequestMethod("GET");
				uc.setRequestProperty("Content-Type", "application/xml");
				uc.setRequestProperty("Authorization", "GoogleLogin auth="+mAuthToken);
				//Parse the events out of the calendar feed
				events = MyXMLParser.getEventsFromCalendars(uc.getInputStream());
			}
			catch (MalformedURLException e)
			{
				// Errors give an empty list, the same result as a day with no events.
				events = new Vector<String[]>();
			}
			catch (IOException e)
			{
				events = new Vector<String[]>();
			}
			return events;
		}

		//This method gets the session id or authtoken id used to verify all commands to Google
		public static final boolean authenticate(final boolean force)
				throws Exception
		{
			final long now = System.currentTimeMillis();
			// 30*60*1000 = 1,800,000 ms; each reuse refreshes the timestamp, so the window slides.
			if (!force && (now-mLastActivity) < 30*60*1000)
			{
				mLastActivity = now;
				return true;
			}

			mLastActivity = 0;
			HttpsURLConnection uc = (HttpsURLConnection)new URL("https://www.google.com/accounts/ClientLogin").openConnection();
			// The verifier applies only to this login connection.
			uc.setHostnameVerifier(HOSTNAME_VERIFIER);
			uc.setDoOutput(true);
			uc.setRequestMethod("POST");
			uc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			uc.setUseCaches(false);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
					uc.getOutputStream()));
			// Form body of Email, Passwd, source and service=cl, each part URL-encoded.
			bw.write(URLEncoder.encode("Email", "UTF-8") + "="
					+ URLEncoder.encode(mUsername, "UTF-8") + "&"
					+ URLEncoder.encode("Passwd", "UTF-8")  + "="
					+ URLEncoder.encode(mPassword, "UTF-8") + "&"
					+ URLEncoder.encode("source", "UTF-8")  + "="
					+ URLEncoder.encode("agc-GCall-1", "UTF-8") + "&"
					+ URLEncoder.encode("service", "UTF-8") + "="
					+ URLEncoder.encode("cl", "UTF-8")
			);

			bw.flush();
			bw.close();
			// Only 403 returns false; other error codes make getInputStream throw.
			if (uc.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN)
			{
				return false;
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));

			// The first two response lines are skipped; the third, minus its first five
			// characters, becomes the token.
			in.readLine();
			in.readLine();
			mAuthToken = in.readLine().substring(5);
			in.close();
			mLastActivity = now;
			return true;
		}
}
