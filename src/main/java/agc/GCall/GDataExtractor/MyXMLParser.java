package agc.GCall.GDataExtractor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * This is a special XML parsing class that parses gDATA/ATOM responses for the
 * GoogleCalendar class.
 *
 */
public class MyXMLParser
{
	/*
	 * This method returns a list of calendars as vectors from an input stream
	 */
	public static Vector<String[]> getCalendars(InputStream inputStream) throws IOException
	{
		//This long string contains the ATOM XML response returned by Google
		// on calendar request.
		final String completeString = convertStreamToString(inputStream);
		int fromIndex = 0;
		String data1, data2;
		final Vector<String[]> returnData = new Vector<String[]>();

		// Plain string search, not an XML parser: each entry must have a title followed by a
		// content element with a single-quoted src.
		while (completeString.indexOf("<entry>",fromIndex) != -1)
		{
			fromIndex = completeString.indexOf("<entry>",fromIndex) + 7;
			fromIndex = completeString.indexOf("<title", fromIndex) + 7;
			fromIndex = completeString.indexOf(">",fromIndex) + 1;
		  	int endIndex = completeString.indexOf("</title>",fromIndex);
		  	data1 = completeString.substring(fromIndex, endIndex);

		  	fromIndex = completeString.indexOf("<content",fromIndex) + 8;
		  	fromIndex = completeString.indexOf("src='",fromIndex) + 5;
		  	endIndex = completeString.indexOf("'",fromIndex);
		  	data2 = completeString.substring(fromIndex, endIndex);

		  	// [0] is the calendar name, [1] its source url.
		  	returnData.add(new String[] { data1, data2 });
		}
		return returnData;
	}

	/*
	 * This method use the ATOM XML file returned by the HTTPConnection and parses
	 * the data to obtain the list of events along with their times
	 */
	public static Vector<String[]> getEventsFromCalendars(InputStream inputStream) throws IOException
	{
		final String completeString = convertStreamToString(inputStream);
		int fromIndex = 0;
		String data1, data2;
		final Vector<String[]> returnData = new Vector<String[]>();

		while (completeString.indexOf("<entry>",fromIndex) != -1)
		{
			fromIndex = completeString.indexOf("<entry>",fromIndex) + 7;
			fromIndex = completeString.indexOf("<title", fromIndex) + 7;
			fromIndex = completeString.indexOf(">",fromIndex) + 1;
		  	int endIndex = completeString.indexOf("</title>",fromIndex);
		  	data1 = completeString.substring(fromIndex, endIndex);

		  	// Keeps the raw attribute text of gd:when, up to but not including its ">"; empty when the
		  	// entry has none, as a recurring event.
		  	int whenIndex = completeString.indexOf("<gd:when",fromIndex);
		  	if (whenIndex == -1 || whenIndex > completeString.indexOf("</entry>",fromIndex))
		  	{
		  		data2 = "";
		  	}
		  	else
		  	{
		  		fromIndex = whenIndex + 8;
		  		endIndex = completeString.indexOf(">",fromIndex);
		  		data2 = completeString.substring(fromIndex, endIndex);
		  	}

		  	// provide only 55 characters (max) of an event
		  	int maxEventSize = 55;
		  	// Titles longer than 55 characters are cut and end with "...", 58 characters at most.
		  	if (data1.length() > maxEventSize)
		  	{
		  		data1 = data1.substring(0,maxEventSize)+"...";
		  	}
		  	// Order is reversed from getCalendars: [0] the when attributes, [1] the title.
		  	returnData.add(new String[] { data2, data1 });
		}
		return returnData;
	}


	/**
	 * As the name implies, this method converts an input stream into a string;
	 * a failure to read or close the stream is passed on to the caller.
	 *
	 */
	public static String convertStreamToString(InputStream is) throws IOException
	{
	    if (is != null)
	    {
	        String line;
	        String final_string = "";
	        try
	        {
	            BufferedReader reader = new BufferedReader(new InputStreamReader( is, "UTF-8" ), 20000);
	            // Line breaks are dropped, not replaced, so the lines are joined directly.
	            while ((line = reader.readLine()) != null)
	            {
	                final_string += line;
	            }
	        }
	        finally
	        {
	            // The stream is closed even when reading fails.
	            is.close();
	        }
	        return final_string;
	    }
	    else
	    {
	        return "";
	    }
	}
}
