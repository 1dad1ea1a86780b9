/*
 * Binds LoggerStatistics objects to the station list rows. getView reuses a recycled row or
 * inflates logger_info, then sets the device type text, an image loaded from assets by station
 * type, the station name, a position tag on the overview image, and a last-collection line
 * coloured by the station's state. An exception anywhere in the row is logged and the row is still
 * returned.
 */
package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

public class LoggerListAdapter extends ArrayAdapter<LoggerStatistics>{
	private final Activity myActivity;
	private final List<LoggerStatistics> stationList;

	public LoggerListAdapter(Activity context, List<LoggerStatistics> stations) {
		super(context, R.layout.logger_info, stations);
		myActivity = context;
		stationList = stations;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = myActivity.getLayoutInflater();
		View rowView;

		if (convertView != null) {
			rowView = convertView;
		}
		else {
			rowView = inflater.inflate(R.layout.logger_info, null, true);
		}

		try {
			LoggerStatistics station = stationList.get(position);
			
			TextView tvLoggerType = (TextView) rowView.findViewById(R.id.tv_logger_type);
			tvLoggerType.setText(DeviceSupport.deviceTypeToStr(station.getStationType()));

			// fetch and set the device image
			ImageView devImage = (ImageView) rowView.findViewById(R.id.iv_logger);
			AssetManager assetManager = getContext().getAssets();

			
			String pathName = DeviceSupport.deviceTypeToimageFileName(station.getStationType());
			// The device image is loaded from assets by station type. If the file is missing, open
			// throws, the image is cleared, and the rest of the row is still set.
			try {
				// The asset path comes from the station type; BitmapDrawable decodes the stream
				// into an image scaled for the app's resources.
				InputStream istr = assetManager.open(pathName);
				try {
					Drawable d = new BitmapDrawable(getContext().getResources(), istr);
					devImage.setImageDrawable(d);
				}
				finally {
					// The finally block closes the stream even when decoding throws; the outer
					// catch then clears the image.
					istr.close();
				}
			}
			catch(Exception ex) {
				devImage.setImageDrawable(null);
				Log.d( "LOGGER LIST ADAPTER", "Error found while loading the image for " + position);
			}
			
			TextView tvLoggerName = (TextView) rowView.findViewById(R.id.tv_logger_name);
			tvLoggerName.setText(station.getStationName() );

			//Set the logger overview image
			ImageView image = (ImageView) rowView.findViewById(R.id.iv_logger_overview);
			// Stores the row position on the overview image, so code that reads the tag can map
			// the image back to its station.
			image.setTag(position);

			// Set the view for logger statistics (changed color depending on state)
			TextView tvLastCollection = (TextView) rowView.findViewById(R.id.tv_last_connected);
			tvLastCollection.setTextColor(station.getLastCollectColor() );

			// An empty last-collection string shows the never-collected text; otherwise the label,
			// a space and the collection time are shown.
			if (station.getLastDataCollection().equalsIgnoreCase("") ) {
				tvLastCollection.setText(getContext().getString(R.string.never_collected) );
			}
			else{
				tvLastCollection.setText(getContext().getString(R.string.last_collection) + " " + station.getLastDataCollection() );
			}

		}
		catch(Exception ex)
		{Log.d( "LOGGER LIST ADAPTER", "Error found while updating the statistics for " + position);}

		return rowView;

	}
}
