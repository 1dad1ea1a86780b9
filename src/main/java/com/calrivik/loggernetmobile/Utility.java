/*
 * Static helpers shared across the app's screens: alert dialogs with a toast fallback, plain and
 * timed custom toasts, share and email intents for files, text and filename checks, one-shot
 * layout adjustments, yes/no tests on integer logger type codes, storage path strings and
 * timestamp formatting. The class keeps no state of its own, so each method stands alone and can
 * be called in any order. Of the shown helpers, only the directory ones read outside state, the
 * server name from the ServerConnection singleton.
 */
package com.calrivik.loggernetmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.calrivik.coratools.LoggerDate;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Utility {

	/**
	 * Passes -1 for the icon and the title, which the int overload treats as not set because it
	 * applies only ids greater than zero.
	 */
	public static void showMessage(Context context, int message) {
		showMessage(context, -1, -1, message);
	}
	
	public static void showMessage(Context context, int title, int message) {
		showMessage(context, -1, title, message);
	}
	
	/**
	 * If building or showing the dialog throws, only the message text is shown instead, as a long
	 * toast, and the icon and title are dropped.
	 */
	public static void showMessage(Context context, Drawable icon, String title, String message) {
		try
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setIcon(icon);
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setNeutralButton(R.string.ok, null);
			alertDialog.show();
		} catch (Exception e) {
			showToastLong(context, message);
		}
	}
	public static void showMessage(Context context, String message) {
		showMessage(context, null, "", message);
	}
	public static void showMessage(Context context, String title, String message) {
		showMessage(context, null, title, message);
	}
	
	/**
	 * Each resource id is applied only when it is greater than zero, so the -1 passed by the
	 * shorter overloads leaves that part of the dialog empty; the fallback toast looks up the
	 * message id as a string.
	 */
	public static void showMessage(Context context, int icon, int title, int message) {
		try
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			if(icon > 0)
				alertDialog.setIcon(icon);
			if(title > 0)
				alertDialog.setTitle(title);
			if(message > 0)
				alertDialog.setMessage(message);
			alertDialog.setNeutralButton(R.string.ok, null);
			alertDialog.show();
		} catch (Exception e) {
			showToastLong(context, context.getString(message));
		}
	}
	
	public static void showToast(Context context, int message) {
		showToastShort(context, message);
	}
	
	/**
	 * Inflates the toast layout and puts the title in the header view and the description,
	 * prefixed with "Reason: ", in the second view, then keeps the short toast on screen by
	 * showing it again and again.
	 */
	public static void showCustomToast(Context context, String title, String description) {
		// Use the LayoutInflater to get our custom Toast Layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast_layout, null);
		
		//Then use findViewById to get your references from layout object
		TextView tv = (TextView) layout.findViewById(R.id.text);
		tv.setText(title); // Header
		TextView tv1 = (TextView) layout.findViewById(R.id.description);
		tv1.setText("Reason: "+description);
		
		//to make Toast lasts minimum 5 seconds
		//by using countdowntimer 
		final Toast toast = new Toast(context.getApplicationContext());
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
		//Toast lasts 5 seconds 
		new CountDownTimer(5000, 1000) {
		     public void onTick(long millisUntilFinished)
		     {
		    	 try { toast.show(); } catch (Exception e) { }
		     }
		     public void onFinish() 
		     {
		    	 try { toast.show(); } catch (Exception e) { }
		     }

			}.start();
	}
	
	public static void showToast(Context context, String text) {
		showToastShort(context, text);
	}
	
	public static void showToastShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	public static void showToastLong(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	
	public static void showToastShort(Context context, int text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	public static void showToastLong(Context context, int text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Builds a view 1 pixel high in light gray with 1-pixel side margins, using TableRow layout
	 * params so it can be added between table rows as a divider.
	 */
	public static View createSeparator(Context context) {
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.height = 1;
        layoutParams.leftMargin = 1;
        layoutParams.rightMargin = 1;

        View separatorView = new View(context);
        separatorView.setBackgroundColor(Color.LTGRAY);
        separatorView.setLayoutParams(layoutParams);
        
        return separatorView;
	}
	
	public static void emailFile(Context context, String subject, String fullFilename) 
	{		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/csv");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_STREAM, 
        		Uri.parse("file://" + fullFilename));
        context.startActivity(Intent.createChooser(sendIntent, "Send email..."));
	}
	
	/**
	 * Expects at least one file, since the single-file branch reads the first entry; files that
	 * don't exist on disk are left out of the shared URIs, so the chooser can open with fewer
	 * attachments than listed, or none.
	 */
	public static void shareFiles(Context context, String subject, List<File> fileList) 
	{		
		Intent intent;
		
		// Set the intent based on the number of files to share
		if (fileList.size() > 1) {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("text/plain");
		} else {
			intent = new Intent(Intent.ACTION_SEND);
		
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// The extension is the text after the last dot, lowercased: "Log.DAT" gives "dat",
			// while a name with no dot gives lastIndexOf -1, so the whole lowercased name is
			// looked up.
			String ext = fileList.get(0).getName().substring(fileList.get(0).getName().lastIndexOf(".")+1).toLowerCase();		
			String type = mime.getMimeTypeFromExtension(ext);
			// Extensions the platform MIME map doesn't know fall back to text/plain.
			if (type != null)
				intent.setType(type);
			else
				intent.setType("text/plain");
		}
		
		// Provide subject text
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		// Add file URIs to intent
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for(File file : fileList)
		{
		    if (file.exists())
		    {
		    	Uri u = Uri.fromFile(file);
		        uris.add(u);
		    }
		}

		// Add list of URIs to intent
		if (fileList.size() > 1) {
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else if (!uris.isEmpty()) {
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		}
		
		// Start the share action
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
	}

	// Replaces each LF not preceded by a CR with a CRLF
	public static String replaceLFsWithCRLFs(String text) {
		
		// Starting at 0 rather than '\r' means an LF at the very start of the text is converted
		// too.
		char prevChar = 0;
		char currentChar;
		StringBuilder sb = new StringBuilder();
		// Example: "a\nb\r\nc" becomes "a\r\nb\r\nc"; the LF that already follows a CR is copied
		// as it is.
		for(int i=0; i<text.length(); i++) {
			currentChar = text.charAt(i);
			if (currentChar == '\n' && prevChar != '\r') 
				sb.append("\r\n");
			else 
				sb.append(text.charAt(i));
			
			// The previous character comes from the input, not the output, so the CR added in
			// front of a converted LF never affects the next test.
			prevChar = text.charAt(i);
		}
		
		return sb.toString();
	}

	/**
	 * Returns true only when the text after the last dot matches one of the listed program
	 * extensions, ignoring case; "Station.CR1X" matches "cr1x".
	 */
	public static boolean isProgramFile(String filename) {
		boolean isProgFile = false;
		int dotIndex = filename.lastIndexOf(".");
		
		// A dot at index 0 or no dot at all fails this test, so ".cr1" and a bare "cr1" are not
		// program files.
		if (dotIndex > 0) {
			String ext = filename.substring(dotIndex+1, filename.length());
			if (ext.equalsIgnoreCase("cr1") || 
					ext.equalsIgnoreCase("cr2") || 
					ext.equalsIgnoreCase("cr3") || 
					ext.equalsIgnoreCase("cr300") || 
					ext.equalsIgnoreCase("cr8") || 
					ext.equalsIgnoreCase("dld") || 
					ext.equalsIgnoreCase("cr9") || 
					ext.equalsIgnoreCase("c9x") || 
					ext.equalsIgnoreCase("cr5") || 
					ext.equalsIgnoreCase("cr6") || 
					ext.equalsIgnoreCase("cr1x"))
				isProgFile = true;
		}

		return isProgFile;
	}

	/**
	 * Accepts only the one extension tied to the given station type code, ignoring case, and every
	 * code not listed expects "dld"; the same dot rule as the one-argument overload applies.
	 */
	public static boolean isProgramFile(String filename, int stationType) {
		boolean isProgFile = false;
		int dotIndex = filename.lastIndexOf(".");
		
		if (dotIndex > 0) {
			String ext = filename.substring(dotIndex+1, filename.length());
			switch (stationType)
			{
			case 43: isProgFile = ext.equalsIgnoreCase("cr2"); break;
			case 44: isProgFile = ext.equalsIgnoreCase("cr1"); break;
			case 52: isProgFile = ext.equalsIgnoreCase("cr3"); break;
			case 54: isProgFile = ext.equalsIgnoreCase("cr8"); break;
			case 66: isProgFile = ext.equalsIgnoreCase("cr300"); break;
			case 53: isProgFile = ext.equalsIgnoreCase("c9x"); break;
			case 8: isProgFile = ext.equalsIgnoreCase("cr5"); break;
			case 63: isProgFile = ext.equalsIgnoreCase("cr6"); break;
			case 67: isProgFile = ext.equalsIgnoreCase("cr1x"); break;
			case 7: isProgFile = ext.equalsIgnoreCase("cr9"); break;
			default: isProgFile = ext.equalsIgnoreCase("dld"); break;
			}
		}

		return isProgFile;
	}
	
	/**
	 * Joins the toString of each frame, each followed by a newline; an empty array gives an empty
	 * string.
	 */
	public static String buildStackTraceString(StackTraceElement[] traceElements) {
		String traceString = "";
		for(StackTraceElement element : traceElements)
		{
			traceString += element.toString() + "\n";
		}
		return traceString;
	}
	
	/**
	 * Registers a listener that runs on the view's next global layout, cuts the longer side down
	 * to the shorter, and then removes itself, so the resize happens once.
	 */
	public static void makeSquareOnGlobalLayout(final View view, final boolean setVisibleOnLayout) {
		final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// Get the width and height of the view
				int imgWidth = view.getWidth();
				int imgHeight = view.getHeight();

				// If either are different, scale view to make square 
				if (imgWidth != imgHeight) {
					ViewGroup.LayoutParams params = view.getLayoutParams(); 

					// If width > height, scale width to match height
					// Otherwise scale height to match width
					if (imgWidth > imgHeight)
						params.width = view.getHeight();
					else if (imgHeight > imgWidth)
						params.height = view.getWidth();
					
					view.setLayoutParams(params);
				}

				// If requested to do so, set the view to visible
				if (setVisibleOnLayout)
					view.setVisibility(View.VISIBLE);

				// Removing the listener inside the callback makes the change one-shot; without it
				// every later layout pass, including the one that setLayoutParams starts, would
				// run it again.
				ViewTreeObserver obs = view.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
			}
		};

		ViewTreeObserver obs = view.getViewTreeObserver();
		obs.addOnGlobalLayoutListener(listener);
	}

	/**
	 * On view1's next global layout, raises the minimum width of the narrower view to the width of
	 * the wider one, then removes the listener.
	 */
	public static void makeSameSizeOnGlobalLayout(final View view1, final View view2) {
		final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// Get the width of the views
				int width1 = view1.getWidth();
				int width2 = view2.getWidth();

				// Check that both views width have been set
				if (width1 > 0 && width2 > 0) {
					// If one of them is smaller then set the width of it to the
					// width of the other
					if (width1 < width2)
						view1.setMinimumWidth(width2);
					else 
						view2.setMinimumWidth(width1);
				}

				ViewTreeObserver obs = view1.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
			}
		};

		ViewTreeObserver obs = view1.getViewTreeObserver();
		obs.addOnGlobalLayoutListener(listener);
	}

	/**
	 * Returns true for type codes 1 to 5, 18 and 20, and false for any other code.
	 */
	public static boolean isClassicLogger(int type) {
		boolean isClassicLogger;
		
		switch (type) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 18:
			case 20:
				isClassicLogger = true;
				break;
				
			default:
				isClassicLogger = false;
		}
		
		return isClassicLogger;
	}

	/**
	 * The listed codes include every station type that isProgramFile(String, int) maps to its own
	 * extension, plus 60 and 64.
	 */
	public static boolean hasPublicTable(int type) {
		boolean hasPublicTable;
		
		switch (type) {
			case 7:
			case 8:
			case 43:
			case 44:
			case 52:
			case 53:
			case 54:
			case 66:
			case 63:
			case 67:
			case 60:
			case 64:
				hasPublicTable = true;
				break;
				
			default:
				hasPublicTable = false;
		}
		
		return hasPublicTable;
	}

	/**
	 * The codes 7, 8 and 53 are a subset of those that hasPublicTable accepts.
	 */
	public static boolean isBmp3Logger(int type) {
		boolean isBmp3Logger;
		
		switch (type) {
			case 7:
			case 8:
			case 53:
				isBmp3Logger = true;
				break;
				
			default:
				isBmp3Logger = false;
		}
		
		return isBmp3Logger;
	}

	/**
	 * None of these four codes is accepted by isClassicLogger or hasPublicTable.
	 */
	public static boolean isXTDLogger(int type) {
		boolean isXTDLogger;
		
		switch (type) {
			case 6:
			case 19:
			case 21:
			case 22:
				isXTDLogger = true;
				break;
				
			default:
				isXTDLogger = false;
		}
		
		return isXTDLogger;
	}

	/**
	 * Builds a relative path that ends in a slash from the current server name, so each server
	 * gets its own folder.
	 */
	public static String getBaseDirectoryName() {
		return "Calrivik/LNMobile/" + ServerConnection.getInstance().getServerName() + "/";
	}
	
	/**
	 * Puts the station folder inside the same per-server base folder, so this prefix must stay the
	 * same as the one in getBaseDirectoryName.
	 */
	public static String getStationDirectoryName(String stnName) {
		return "Calrivik/LNMobile/" + ServerConnection.getInstance().getServerName() + "/" + stnName + "/";
	}
	
	/**
	 * Unlike the other two paths, this one doesn't depend on the server name.
	 */
	public static String getTempDirectoryName() {
		return "Calrivik/Temp/";
	}

	/**
	 * Turns the logger timestamp into a Calendar through LoggerDate and formats it in the device's
	 * default locale with a short date and a medium time; a null argument throws when it is
	 * unboxed.
	 */
	public static String formatLoggerTime(Long ts) {
		
		LoggerDate temp_date = new LoggerDate(ts.longValue());
		Calendar cal = temp_date.to_calendar();
		
		Date datetime = cal.getTime();
		String formatted_ts = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(datetime);
				
		return formatted_ts;
	}

}
