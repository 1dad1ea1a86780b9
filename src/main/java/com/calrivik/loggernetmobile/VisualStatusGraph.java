/*
 * Draws a bar chart of communication history: each bar merges a run of consecutive points and gets
 * its height and colour from the share of failed and retried attempts. Bars are drawn from the
 * right edge leftward, newest first, in slots of width bounds.width() / (max_records +
 * num_sections), and vertical dividers split the area into num_sections parts. onLayout sets
 * bounds and onDraw uses them. updateWithNewHistoricalPoints appends samples, dropping old ones
 * once the total passes max_records, and triggers a redraw.
 */
package com.calrivik.loggernetmobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.calrivik.coratools.LoggerDate;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class VisualStatusGraph extends View {
	int num_sections = 4;
	/**
	 * Cap on kept points. width_for_maxrecords adds one slot per section so the dividers get room.
	 */
	int max_records = 144;
	private float width_for_maxrecords;
	private float stroke;
	private Rect bounds = new Rect();
	private Paint p, p2;
	private List<hist_point> historical_points = new ArrayList<hist_point>();
	private Rect divider_rect = new Rect();
	/**
	 * Side output of getBarPercentWithColor, read by drawLines right after each call.
	 */
	double rtn_percent = 0.0;
	private float divider_width;
	private List<Float> divider_positions = new ArrayList<Float>();
	Context ctx;
	int left, top, right, bottom;
	
	public VisualStatusGraph(Context context){
		super(context);
		ctx = context;
		initializePaints();
	}
	
	public VisualStatusGraph(Context context, AttributeSet attr){
		super(context, attr);
		ctx = context;
		initializePaints();
	}
	
	private void initializePaints(){
		p = new Paint();
		p.setColor(0xFF000000);
		p.setStrokeWidth(2);
		p2 = new Paint();
		p2.setColor(Color.argb(255, 195, 217, 255));

		// bounds is still empty here, so these derived sizes are zero until drawRect recomputes
		// them.
		width_for_maxrecords = max_records + (num_sections);
		stroke = (bounds.width() / width_for_maxrecords);
		divider_rect = new Rect(0, 0, bounds.width(),
				bounds.height() - Math.round(stroke) + 2);
		divider_width = (bounds.width() / num_sections);
	}
	
	private void drawRect(Canvas canvas, float line_width){
		float width_for_maxrecords = max_records + (num_sections);
		// Slot width, e.g. a 592 px wide view gives 592 / (144 + 4) = 4 px per bar.
		float stroke = (bounds.width() / width_for_maxrecords);
		Paint p = new Paint();
		p.setStrokeWidth(stroke);
		p.setColor(Color.WHITE);
		canvas.drawRect(bounds, p);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Color.DKGRAY);
		p.setStrokeWidth(stroke);
		// Bars are drawn before divider_positions is rebuilt, so drawLines skips the positions
		// from the previous draw (none on the first).
		drawLines(canvas, stroke);
		
		divider_rect.left = bounds.left;
		divider_rect.top = bounds.top;
		divider_rect.right = bounds.width();
		divider_rect.bottom = bounds.height() - (int) stroke + 2;
		divider_width = (bounds.width() / num_sections);
		divider_positions.clear();
		// Integer division gives divider_width, e.g. 592 / 4 = 148. With stroke 4, dividers land
		// at 152, 304 and 456.
		float x_position = divider_rect.left + divider_width + stroke;
		// The first entry is the right edge, so a bar starting there moves one slot left.
		Float dividerPosition = Float.valueOf(divider_rect.width());
		divider_positions.add(dividerPosition);
		Float dp;
		for (int i = 0; i < num_sections - 1; i++){
			canvas.drawLine(x_position, bounds.top, x_position, bounds.bottom, p);
			dp = Float.valueOf(x_position);
			divider_positions.add(dp);
			x_position = x_position + divider_width + stroke;
		}
		canvas.drawRect(bounds, p);
	}
	
	private void drawLines(Canvas canvas, float line_width){
		float x_position = bounds.width();
		int hist_stat_counter = 0;
		// coming in from top, so go to the end of the list
		if (historical_points.size() % 2 == 0){
			hist_stat_counter = historical_points.size() - 1;
		} else{
			hist_stat_counter = historical_points.size() - 1;
		}
		
		while (hist_stat_counter >= 0){
			hist_point current_point = historical_points.get(hist_stat_counter);
			int total_attempts = current_point.attempts;
			int total_failures = current_point.failures;
			int total_retries = current_point.retries;
			LoggerDate temp_time_stamp = current_point.timeStamp;
			hist_stat_counter--;
			while (hist_stat_counter >= 0) {
				hist_point current_point1 = historical_points.get(hist_stat_counter);
				// Older points join the group while their elapsed stamp is less than 20000000000
				// below the group's first point. The sums feed one bar.
				if (temp_time_stamp.get_elapsed() - current_point1.timeStamp.get_elapsed() < 20000000000L) {
					total_attempts += current_point1.attempts;
					total_failures += current_point1.failures;
					total_retries += current_point1.retries;
					hist_stat_counter--;
				} else {
					break;
				}
			}
			
			int newColor = getBarPercentWithColor(total_attempts, total_failures, total_retries);
			double percent = rtn_percent;
			// A bar that would sit on a divider shifts one width left.
			for (Float item : divider_positions){
				if (item.intValue() == (int) x_position){
					x_position = x_position - line_width;
					break;
				}
			}
			// percent ranges from 0.25 to 1 of the height, measured up from the bottom.
			float y_position = (float) (bounds.bottom - bounds.height() * percent);
			p.setColor(newColor);
			p.setStrokeWidth(line_width);
			canvas.drawLine(x_position, bounds.bottom, x_position, y_position, p);
			x_position = x_position - line_width;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		left = l;
		top = t;
		right = r;
		bottom = b;
		bounds.set(0, 0, r - l, b - t);
		super.onLayout(changed, l, t, r, b);
	}
	
	public void updateWithNewHistoricalPoints(List<hist_point> hist_points){
		// Past the cap, one oldest entry is removed per incoming point, e.g. 140 + 10 = 150 > 144,
		// so 10 are dropped. If there are fewer stored points than new ones, removal throws and
		// the new points are still appended.
		int total_record_count = hist_points.size() + historical_points.size();
		if (total_record_count > max_records){
			try{
				for (int i = 0; i < hist_points.size(); i++){
					historical_points.remove(0);
				}
				historical_points.addAll(hist_points);
			} catch (Exception e){
				historical_points.addAll(hist_points);
			}
		} else{
			historical_points.addAll(hist_points);
		}
		invalidate();
	}
	
	/**
	 * Height is 0.25 + 0.75 × (failures + retries) / attempts, e.g. 10 attempts with 2 failures
	 * gives 0.4, coloured red. No attempts gives gray at 0.25, and a clean group gives green at
	 * 0.25.
	 */
	private int getBarPercentWithColor(int attempts, int failures, int retries){
		double base_percent = 0.25;
		int newColor;
		if (attempts == 0){
			newColor = Color.LTGRAY;
			rtn_percent = base_percent;
		} else{
			rtn_percent = ((float) failures + retries) / attempts;
			rtn_percent = (1 - base_percent) * rtn_percent + base_percent;
			if (failures > 0) {
				newColor = Color.RED;
			} else if (retries > 0){
				newColor = Color.BLUE;
			} else{
				newColor = Color.GREEN;
				rtn_percent = base_percent;
			}
		}
		return (newColor);
	}
	
	@Override
	public void onDraw(Canvas canvas){
		drawRect(canvas, 10.00F);
	}
}
