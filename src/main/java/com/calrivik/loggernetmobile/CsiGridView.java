/*
 * Shows the records of a RecordCollectionDelegate as a table with a colored header row, scrolled
 * in both directions inside this view. openFile builds a TOA5FileReader, shows a modal dialog
 * while it indexes, and onIndexingCompleted builds the grid through initializeGridView, which
 * reads counts, sizes columns and configures the vertical seek bar. The scroll position lives in
 * originX and originY, written by raw touch velocity, gesture scrolls, fling ticks and the seek
 * bar listener. The touch, scroll and fling paths clamp it against the gridBounds fields and push
 * the row back to the seek bar through backSetSeekBar, while backSettingProgress keeps the
 * listener from echoing it. onDraw derives the visible rows from originY, widens columns as new
 * rows appear, and paints cells then headers; a tap on the first header flips the row order.
 */
package com.calrivik.loggernetmobile;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Scroller;
import android.widget.SeekBar;

import com.calrivik.coratools.graph.CsiFont;

import java.util.List;

/**
 * The owner must set screenHeight, parentWidth and verticalSeekBar before the grid is built, since
 * page size divides their difference by ROW_HEIGHT and several paths read the seek bar directly.
 */
public class CsiGridView extends View implements View.OnTouchListener,indexingListener {
	/**
	 * Progress on this bar is a row index: the row under the top edge of the grid.
	 */
	public VerticalSeekBar verticalSeekBar = null;
	
	// delegates //
	private RecordCollectionDelegate recordCollection = null;

	// properties //
	private int ROW_HEIGHT = 30;
	/**
	 * Cached from recordCollection.getRowCount() and refreshed in initializeGridView,
	 * setupSeekBar, onRecordsAdded and on header taps.
	 */
	private int NUM_ROWS = 0;
	private int NUM_COLS = 0;
	/**
	 * Rows that fit below the header: (screenHeight - nonDrawablePortion) / ROW_HEIGHT, capped at
	 * NUM_ROWS; e.g. 800 px of drawable height with 28 px rows gives 28.
	 */
	public int rowsPerPage =0;
	public int screenWidth=0;
	public int parentWidth=0;
	public int screenHeight=0;
	public int actionBarHeight=0;
	/**
	 * Once the seek bar has a height this becomes screenHeight minus that height, so the bar's
	 * height is taken as the drawable height.
	 */
	public int nonDrawablePortion=0;
	public String fileType="";

	/**
	 * Recomputed from originY on every onDraw; there lastRow is one past the last row drawn in
	 * ascending order.
	 */
	private int firstRow = 0;
	private int lastRow = 20;
	
	/**
	 * Scroll offsets in pixels, zero or negative after clamping; -originY is how far down the
	 * content the view has moved.
	 */
	private float originX = 0;
	private float originY = 0;
	
	/**
	 * Sum of colWidths; while it is below screenWidth horizontal scrolling is pinned at 0.
	 */
	private int fullWidth = 0;

	
	/**
	 * Limits for -originX and -originY; the 1200 values set in the constructor are replaced by
	 * fullWidth and a row-derived bottom in initializeGridView.
	 */
	private long gridBoundstop = 0;
	private long gridBoundsleft = 0;
	private long gridBoundsbottom = 0;
	private long gridBoundsright = 0;
	/**
	 * True only while backSetSeekBar moves the bar, so onProgressChanged does not snap originY to
	 * a whole row.
	 */
	private boolean backSettingProgress = false;
	private seekBarChangeListener changeListener = new seekBarChangeListener();

	// private strings //
	private String file_name;
	private String dest_dir;

	// memory objects //
	private TOA5FileReader toa5FileReader;

	/**
	 * Fills header cells and is also the paint whose measureText sets column widths in
	 * detectColWidths.
	 */
	private Paint headerPaint;
	private Paint textPaint;
	private Paint blueRowPaint;
	private Paint whitePaint;
	private Rect bounds = new Rect();
	/**
	 * First header cell as of the last draw; ACTION_DOWN inside it toggles direction.
	 */
	private Rect timeBounds = new Rect();
	private Rect textrect = new Rect();

	private String[] cols; // This hold the column headers
	private int[] colWidths; // This holds each width of the columns
	private Context ctx;
	/**
	 * 1 draws rows ascending from the top of the file; any other value draws them from the end
	 * backwards.
	 */
	public int direction = 1;
	private Activity activity;
	
	protected ProgressDialog indexingDialog;
	
	public CsiFont gridFont;

	/**
	 * Obtained or cleared on ACTION_DOWN and recycled on UP or CANCEL, so ACTION_MOVE relies on a
	 * DOWN having come first.
	 */
	private VelocityTracker vTracker = null;
	
	private GestureDetector mDetector;
	private Scroller mScroller;
	private ValueAnimator mScrollAnimator;
	/**
	 * Scroller Y seen on the previous tick; tickScrollAnimation applies only the change since
	 * then.
	 */
	private int lastScrollY = 0;
	public int scrollDirection;

	// functions //
	public CsiGridView(Context context) {
		super(context);

		ctx = context;
		// The context must be an Activity; the Cancel button of the indexing dialog finishes it.
		activity = (Activity) ctx;
		setFocusable(true);
		setFocusableInTouchMode(true);
		indexingDialog = null;

		// Header paint //
		setOnTouchListener(this);
		headerPaint = new Paint();
		headerPaint.setColor(Color.argb(0xFF, 0x00, 0x7F, 0xFF));

		gridBoundsleft = 0;
		gridBoundstop = 0;
		gridBoundsright = (long) 1200;
		gridBoundsbottom = (long) 1200;
		
		// Display metrics are stored on CsiFont before the font is built; any failure here is
		// ignored and the font keeps whatever metrics it had.
		try {
			DisplayMetrics display_metrics = new DisplayMetrics();
			WindowManager window_manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			window_manager.getDefaultDisplay().getMetrics(display_metrics);
			CsiFont.display_metrics = display_metrics;
		} catch (Exception e) {
		}
		gridFont = new CsiFont();
		gridFont.typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
		// Two points larger than the default. This is applied to headerPaint, and later to
		// textPaint in detectColWidths.
		gridFont.size += 2.0f;
		gridFont.set_font(headerPaint);
		
		// Measure a character //
		String s = "Mgy|~_^";
		// The sample mixes tall and descending glyphs so the bounds cover the full text height; a
		// row is 1.75 times that, e.g. 16 px text gives 28 px rows.
		Rect bounds = new Rect();
		headerPaint.getTextBounds(s, 0, s.length(), bounds);
		ROW_HEIGHT = (int) ((bounds.bottom - bounds.top) * 1.75);

		// Initialize the size of each row and the number of rows and columns //
		nonDrawablePortion = (actionBarHeight * 2);
		// In the constructor screenHeight and actionBarHeight are still 0, so this yields 0; the
		// usable value comes from initializeGridView or setupSeekBar.
		rowsPerPage = (screenHeight - nonDrawablePortion) / ROW_HEIGHT;
		
		if(!isInEditMode()) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
		
		// Scroller //
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mScroller = new Scroller(getContext());
		} else {
			AccelerateInterpolator aInterpolator = new AccelerateInterpolator();
			// The third argument turns on flywheel, so a fling started while one is running adds
			// to its speed.
			mScroller = new Scroller(getContext(), aInterpolator, true);
		}

		mScroller.extendDuration(2000);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The animator's 0-to-1 value is unused; it only supplies a per-frame callback that
			// advances the scroller. Older platforms tick from onDraw instead.
			mScrollAnimator = ValueAnimator.ofFloat(0, 1);
			mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					tickScrollAnimation();
				}
			});
		}

		mDetector = new GestureDetector(getContext(), new GestureListener());
		mDetector.setIsLongpressEnabled(false);
		
	}

	/**
	 * Returns true only for a TOA5 file: the reader becomes the record collection, indexing starts
	 * behind a modal dialog, and the grid is built in onIndexingCompleted. Any other non-null type
	 * is left in fileType for the caller.
	 */
	public boolean openFile(String filename, String filepath) {
		file_name = filename;
		dest_dir = filepath;
		boolean didOpen = false;
		
		if (FileHelper.canReadFiles()) {			
			 toa5FileReader = new TOA5FileReader(dest_dir, file_name);
			 
			 if(toa5FileReader.file_type!=null){
				 if(toa5FileReader.file_type.equals("TOA5")){
					 recordCollection = toa5FileReader;
					 // Registered before generate_index so this view receives the indexing events
					 // it starts.
					 toa5FileReader.listenToIndexingEvents(this);
					 showProgressDialog();
					 toa5FileReader.generate_index(ctx);
					 didOpen = true;
				 }
				 else{
					 fileType = toa5FileReader.file_type;
				 }
			 }
		}
		return didOpen;
	}

	/**
	 * Builds the grid at once, with no indexing dialog, so the collection must already be ready to
	 * report counts and records.
	 */
	public void setRecordCollection(RecordCollectionDelegate recordCollectionDelegate){
		recordCollection = recordCollectionDelegate;
		initializeGridView();
	}
	
	public RecordCollectionDelegate getRecordCollection(){
		return recordCollection;
	}

	/**
	 * Needs screenHeight and nonDrawablePortion set; lastRow here is rowsPerPage - 1 and is
	 * recomputed on the next draw.
	 */
	private void initializeGridView() {
		NUM_ROWS = (int) recordCollection.getRowCount();
		NUM_COLS = recordCollection.getFieldCount();
		rowsPerPage = (screenHeight - nonDrawablePortion) / ROW_HEIGHT;
		if (NUM_ROWS < rowsPerPage) {
			rowsPerPage = NUM_ROWS;
		}

		firstRow = 0;
		lastRow = rowsPerPage - 1;

		cols = new String[NUM_COLS];
		colWidths = new int[NUM_COLS];

		if (lastRow > NUM_ROWS) {
			lastRow = NUM_ROWS;
		}

		// A mismatch is only logged; the loop below still reads one name per field count.
		if(recordCollection.getFieldNames().size() != recordCollection.getFieldCount()){
			Log.i("CsiGridView", "size of FieldNames does not equal FieldCount.");
		}
		
		for (int j = 0; j < recordCollection.getFieldCount(); j++) {
			cols[j] = recordCollection.getFieldNames().get(j);
		}

		// textPaint is created here and detectColWidths uses it, so this call must come first.
		initializePaints();
		detectColWidths(0, rowsPerPage);
		
		gridBoundsright = fullWidth;
		// Largest downward scroll: all rows minus the drawable height, plus two rows of slack.
		// E.g. 100 rows of 28 px and 700 px drawable gives 2800 - 700 + 56 = 2156.
		gridBoundsbottom = NUM_ROWS * ROW_HEIGHT - (screenHeight-nonDrawablePortion) + (ROW_HEIGHT* 2);
		setupSeekBar();
		
		invalidate();
	}

	// -------------------------------------------
	// detectColWidths //
	// Purpose: To detect the sizes of every column
	// Params: starting index in array and how many
	// -------------------------------------------
	private void detectColWidths(int startRow, int nRows) {
		int i, w, endRow;
		Rect bounds = new Rect();

		// Widths only grow: each column keeps the largest width seen, so scrolling never narrows a
		// column. A trailing "0" pads each measured string by one character.
		for (i = 0; i < cols.length; i++) {
			String s = cols[i] + "0";

			if (s == null) {
				s = "col" + i;
			}

			gridFont.set_font(textPaint);
			textPaint.getTextBounds(s, 0, s.length(), bounds);
			
			// Width comes from headerPaint, which carries the same enlarged font as textPaint.
			float mt = headerPaint.measureText(s);
			w = (int) mt;
			
			if (w > (colWidths[i])) {
				colWidths[i] = (int) mt;
			}
		}
		

		if (recordCollection.getRowCount() >0) {
		
			// The range is inclusive, so nRows + 1 rows are read, clamped to the last index; e.g.
			// startRow 0 and nRows 28 on a 10-row file reads rows 0 to 9.
			endRow = startRow + nRows;
			
			if (endRow >= recordCollection.getRowCount()) {
				endRow = (int) (recordCollection.getRowCount() - 1);
			}
		
			if (startRow <= endRow) {
				
				for (int j = startRow; j <= endRow; j++) {
					// Records shorter than the header list only widen the columns they have.
					int min = colWidths.length;
					List<String> row_data = recordCollection.get_record(j);
					
					if (row_data != null) {
						min = Math.min(row_data.size(),colWidths.length);
					}
	
					for (i = 0; i < min; i++) {
						String s;
	
						if (row_data != null) {
							s = row_data.get(i) + "0";
						} else {
							s = "";
						}
	
						textPaint.getTextBounds(s, 0, s.length(), bounds);
						float mt = headerPaint.measureText(s);
						// Data cells get 20% spare width; text measuring 50 px claims 60 px.
						mt *= 1.20f;
						w = (int) mt;
	
						if (w > colWidths[i]) {
							colWidths[i] = w;
						}
					}
				}
			}
			
			// Recomputed only when there is at least one row; an empty collection leaves fullWidth
			// and gridBoundsright unchanged.
			fullWidth = 0;
			
			for (i = 0; i < cols.length; i++) {
				fullWidth += colWidths[i];
			}
			
			gridBoundsright = fullWidth;
		}
	}

	private void initializePaints() {
		// Text paint //
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);

		// Colors for rows (white and light blue) //
		blueRowPaint = new Paint();
		blueRowPaint.setColor(Color.argb(0xFF, 0xC3, 0xD9, 0xFF));

		whitePaint = new Paint();
		whitePaint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xF7));
	
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		boolean result = false;
		result = mDetector.onTouchEvent(event);
		
		
		if (result != true) {
			
		int action = event.getAction();
		
		switch (action) {

		case (MotionEvent.ACTION_DOWN):
			// initialize VelocityTracker //
			if (vTracker == null) {
				vTracker = VelocityTracker.obtain();
			}
			
			else {
				vTracker.clear();
			}
			vTracker.addMovement(event);
			
			// On timeStamp Click //
			if (timeBounds.contains((int) event.getX(), (int) event.getY())) {
				
				if (direction == 1) {
					direction = 2;
				} else {
					direction = 1;
				}
				
				// Counts are reread so rows added since indexing are included; firstRow resets to
				// the top and onDraw then recomputes the range for the new order.
				NUM_ROWS = (int) recordCollection.getRowCount();
				NUM_COLS = recordCollection.getFieldCount();
				if (NUM_ROWS < rowsPerPage) {
					rowsPerPage = NUM_ROWS;
				}
	
				firstRow = 0;
				lastRow = rowsPerPage;
				invalidate();
			}
	
			break;

		case MotionEvent.ACTION_UP:
			try {
				vTracker.recycle();
				vTracker = null;
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			break;

		case MotionEvent.ACTION_CANCEL:
			try {
				vTracker.recycle();
				vTracker = null;
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			break;

		case MotionEvent.ACTION_MOVE:
			vTracker.addMovement(event);
			// Velocity is in pixels per 250 ms, and a third of it is added per move event; 300 px
			// per 250 ms moves the grid 100 px.
			vTracker.computeCurrentVelocity(250);
			float velocityX = vTracker.getXVelocity();
			float velocityY = vTracker.getYVelocity();
			
			// Only the dominant axis moves, so a diagonal drag scrolls along one direction.
			if (StrictMath.abs(velocityX) > StrictMath.abs(velocityY)) {
				originX += velocityX / 3;

				if (-originX < gridBoundsleft) {
					originX = (int) gridBoundsleft;
				}

				
				if ((((-originX) + screenWidth) - verticalSeekBar.getWidth ()) > gridBoundsright) {
					originX = -(gridBoundsright - screenWidth);
				}
			} else {
				originY += velocityY / 3;

				if (-originY < gridBoundstop) {
					originY = (int) gridBoundstop;
				}

				if (-originY > gridBoundsbottom) {
					originY = -gridBoundsbottom;
				}
			}			

			// surrounding if is for backsetting seekbar only
			if (verticalSeekBar != null) {
				// Row under the top edge, e.g. originY -560 with 28 px rows sets progress 20.
				backSetSeekBar ((int) -originY / ROW_HEIGHT);
			}
			
			if(fullWidth < screenWidth){
				originX = 0;
			}
			invalidate();
			break;

		default: break;
		}
		
		result = true;
	
	}
		
		return result;
	}
	

	// ----------------------------------------------
	// Sets up and configures SeekBar
	// ----------------------------------------------
	public void setupSeekBar() {
		// Configuring vertical SeekBar
		if (verticalSeekBar != null) {
			NUM_ROWS = (int) recordCollection.getRowCount();
			if (verticalSeekBar.getHeight() > 0) {
				// Before layout the bar's height is 0, so nonDrawablePortion keeps its earlier
				// value.
				nonDrawablePortion = screenHeight - verticalSeekBar.getHeight();
			}
		
			rowsPerPage = (screenHeight - nonDrawablePortion) / ROW_HEIGHT;
			
			// Two rows past the last full page, matching the slack in gridBoundsbottom; 100 rows
			// at 25 per page gives a max of 77.
			verticalSeekBar.setMax(NUM_ROWS - rowsPerPage + 2);
			verticalSeekBar.setProgress(0);
			// Hidden when every row fits on one page.
			if ((NUM_ROWS - rowsPerPage) < 0) {
				verticalSeekBar.setVisibility(View.INVISIBLE);
			} else {
				verticalSeekBar.setVisibility(View.VISIBLE);
			}

			verticalSeekBar.setMinimumWidth(50);
			verticalSeekBar.setBackgroundColor(Color.DKGRAY);
			verticalSeekBar
					.setOnSeekBarChangeListener(changeListener);
		}
	}

	public void orientationChanged() {		
		// Call after the bar has its new height; page size and bottom bound are derived from it,
		// then the bar is moved to the current row.
		nonDrawablePortion = screenHeight - verticalSeekBar.getHeight();
		rowsPerPage = (screenHeight - nonDrawablePortion) / ROW_HEIGHT;
		gridBoundsbottom = NUM_ROWS * ROW_HEIGHT - (screenHeight-nonDrawablePortion) + (ROW_HEIGHT* 2);
		
	//surrounding if is for back setting seekbar only
		if (verticalSeekBar != null) {
			backSetSeekBar ((int) -originY / ROW_HEIGHT);
		}
		if(fullWidth < screenWidth){
			originX = 0;
		}
		invalidate();
	}

	private void backSetSeekBar(int position) {
		// The flag brackets the update so the listener's onProgressChanged leaves originY as it
		// is.
		backSettingProgress = true;
		verticalSeekBar.setProgress(position);
		verticalSeekBar.onSizeChanged(verticalSeekBar.getWidth (),
				verticalSeekBar.getHeight(), 0, 0);
		backSettingProgress = false;
	}

public int indexOfField(String fieldName){
	// Linear search of header names; when none matches it returns 0, the same as the first column.
	for(int i=0; i< cols.length; i++){
		if(fieldName.equals(cols[i])){
			return i;
		}
	}
	return 0;
}
	@Override
	public void onDraw(Canvas canvas) {
		
		if (recordCollection != null&& cols != null) {
			int topCoord = -Math.round(originY);

			// With every row on one page the grid is drawn from the top regardless of originY.
			if ((int) recordCollection.getRowCount() <=rowsPerPage) {
				topCoord = 0;
				firstRow = 0;
			} else {
				
					// firstRow is the row at the top edge and topCoord becomes the hidden part of
					// it; originY -100 with 28 px rows gives firstRow 3 and topCoord -16.
					firstRow =   topCoord / ROW_HEIGHT;

				if (firstRow < 0) {
					firstRow = 0;
					
				}
				topCoord =  Math.round(originY %ROW_HEIGHT);
				}
			
			// Descending order counts back from the end: 100 rows, firstRow 3 and 25 per page give
			// lastRow 97 and firstRow 72, drawn from row 97 down to 72.
			if (direction != 1) {
				lastRow =  (int) recordCollection.getRowCount() - firstRow;
				firstRow = lastRow - rowsPerPage;
				// Only the row newly exposed in this frame is measured, so columns widen as rows
				// scroll into view.
				detectColWidths(firstRow, 1);
			} else {
				lastRow = firstRow + rowsPerPage + 1;
				if (lastRow >= (int) recordCollection.getRowCount()) {
					lastRow = (int) recordCollection.getRowCount();
				}
				detectColWidths(lastRow - 1, 1);
			}
			
			if (lastRow > NUM_ROWS) {
				lastRow = NUM_ROWS;
			}
			int r;

			// rowsPerPage + 1 rows are drawn so a partly visible row fills the bottom.
			for (int i = 0; i <= rowsPerPage; i++) {
				if (direction == 1) {
					r = firstRow + i;
				} else {
					r = firstRow + rowsPerPage - i;
				}
				
				if (r < recordCollection.getRowCount() && r >= 0) {
					List<String> row_data = recordCollection.get_record(r);
					if (row_data != null) {
						// Advanced before drawing, so the first data row sits one ROW_HEIGHT down,
						// below the header band.
						topCoord += ROW_HEIGHT;
						bounds.top = topCoord + 1;
						bounds.bottom = topCoord +ROW_HEIGHT + 1;
						int leftCoord = Math.round(originX);
								for (int j = 0; j < cols.length; j++) {
									bounds.left = leftCoord;
									leftCoord += colWidths[j];
									bounds.right = leftCoord - 1;
					

							// Cells entirely off either side of the screen are skipped.
							if (bounds.left < screenWidth &&bounds.right > 0 && row_data != null) {
								
								
								// Stripes follow the record index, so each record keeps its color
								// while scrolling.
								if (r % 2 == 0) {
									canvas.drawRect(bounds, blueRowPaint);
								} else {
									canvas.drawRect(bounds, whitePaint);
								}
								
								String cellText = Character.toString(' ');
								if (j < row_data.size()){
									cellText = row_data.get(j) + " ";
								}
								// The first column is left-aligned and the rest right-aligned,
								// with a trailing space as a margin.
								if(j == 0){
									gridFont.draw_text(cellText, bounds.left, bounds.top + (int)((float)ROW_HEIGHT*0.25f), canvas, textPaint);
								}else{
									// right-aligned //
									gridFont.draw_text(cellText, bounds.right - gridFont.measure_text(cellText,textPaint).width(), bounds.top + (int)((float)ROW_HEIGHT*0.25f), canvas, textPaint);
								}
							}							
						}
					}
				}
			}

			// ------------------- Correctly Offset Headers ----------------//

			int leftCoord = Math.round(originX);

			// Headers are drawn after the rows so they cover rows that have scrolled up under the
			// header band.
			for (int i = 0; i < cols.length; i++) {
				bounds.left = leftCoord;
				bounds.top = 0;
				bounds.bottom = ROW_HEIGHT + 1;
				leftCoord += colWidths[i];
				bounds.right = leftCoord - 1;

				canvas.drawRect(bounds, headerPaint);
				
				if ( i ==0 ) {
					timeBounds.set(bounds);
					
					String s;
					if (direction == 1) {
						// The arrow shows the current order: up when direction is 1, down
						// otherwise.
						s = cols[i]+ " " + "\u25B2";
					} else {
						s = cols[i] + " " + "\u25BC";
					}
					textrect = gridFont.measure_text(s, whitePaint);
					gridFont.draw_text(s, bounds.centerX() - (textrect.width() /2), bounds.top + (int)((float)ROW_HEIGHT*0.2f) , canvas, whitePaint);				
				} else {
					textrect = gridFont.measure_text(cols[i], whitePaint);
					gridFont.draw_text(cols[i], bounds.centerX() - (textrect.width() /2), bounds.top + (int)((float)ROW_HEIGHT*0.2f) , canvas, whitePaint);
				}
			}
			
			
			// Without ValueAnimator each frame advances the fling and asks for another frame until
			// the scroller finishes.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				
				tickScrollAnimation();
				
				if (!mScroller.isFinished()) {
					postInvalidate();
				}
			}
		}
		
	}

	private void showProgressDialog() {
		PreferenceManager.getDefaultSharedPreferences(ctx);
		indexingDialog = new ProgressDialog(ctx);
		indexingDialog.setMessage("Indexing File");
		// Back cannot dismiss the dialog; the only way out before indexing ends is Cancel, which
		// finishes the activity.
		indexingDialog.setCancelable(false);

		// Setting Cancel Button //
		indexingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		indexingDialog.show();
	}
	
	protected void indexingDialogCancel() {
		indexingDialog = null;
	}
	
	@Override
	public void onInitialRecordsIndexed() {
	}

	/**
	 * The grid is built before the dialog is dismissed, so the first frame after indexing already
	 * has counts and widths.
	 */
	@Override
	public void onIndexingCompleted() {
		initializeGridView();
		if (indexingDialog != null) {
			indexingDialog.dismiss();
			indexingDialog = null;
		}
	}
	
	/**
	 * Updates page size, bounds and the seek bar for a grown collection while keeping the current
	 * scroll position; column widths grow later as onDraw reaches the new rows.
	 */
	@Override
	public void onRecordsAdded(int count) {
		NUM_ROWS = (int) recordCollection.getRowCount();
		nonDrawablePortion = screenHeight - verticalSeekBar.getHeight();
		rowsPerPage = (screenHeight - nonDrawablePortion) / ROW_HEIGHT;

		// The grid's width is the parent's width minus the seek bar.
		screenWidth = parentWidth - verticalSeekBar.getWidth();
		if ((NUM_ROWS - rowsPerPage) <= 0) {
			verticalSeekBar.setVisibility(View.INVISIBLE);
		} else {
			verticalSeekBar.setVisibility(View.VISIBLE);
		}
		if (NUM_ROWS < rowsPerPage) {
			rowsPerPage = NUM_ROWS;
		}
		gridBoundsbottom = NUM_ROWS * ROW_HEIGHT - (screenHeight-nonDrawablePortion) + (ROW_HEIGHT* 2);
		verticalSeekBar.setMax(NUM_ROWS - rowsPerPage + 2);
		if (verticalSeekBar != null) {
			backSetSeekBar((int) -originY / ROW_HEIGHT);
		}
		invalidate();
	}
	
	// gesture listener //
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * distanceX and distanceY are old minus new position, so they are subtracted; only the
		 * dominant axis moves, then all four bounds clamp the result.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (StrictMath.abs(distanceX) > StrictMath.abs(distanceY)) {
				originX -= distanceX;
			}

			else {
				originY -= distanceY;
			}

			if (-originX < gridBoundsleft) {
				originX = (int) gridBoundsleft;
			}

			if (((-originX + screenWidth) - verticalSeekBar.getWidth()) > gridBoundsright) {
				originX = -(gridBoundsright - screenWidth);
			}

			if (-originY < gridBoundstop) {
				originY = (int) gridBoundstop;
			}

			if (-originY > gridBoundsbottom) {
				originY = -gridBoundsbottom;
			}

			// surrounding if is for backsetting seekbar only
			if (verticalSeekBar != null) {
				backSetSeekBar((int) -originY / ROW_HEIGHT);
			}
			if (fullWidth < screenWidth) {
				originX = 0;
			}

			invalidate();
			return true;
		}

		/**
		 * Only the change in the scroller's Y between ticks reaches originY. An upward fling
		 * starts at 0 and travels toward gridBoundsbottom, pushing the content down; a downward
		 * one starts at the bottom bound and travels toward 0.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			Log.d("Scroller onFling", velocityX + " " + velocityY);
			if (velocityY < 0) {
				scrollDirection = 2;
				mScroller.fling(0, 0, ((int) velocityX) / 3,
						((int) -velocityY) / 3, (int) gridBoundsleft,
						(int) gridBoundsright, (int) gridBoundstop,
						(int) gridBoundsbottom);
			} else {
				scrollDirection = 1;
				mScroller.fling(0, (int) gridBoundsbottom, ((int) velocityX) / 3,
						((int) -velocityY) / 3, (int) gridBoundsleft,
						(int) gridBoundsright, (int) gridBoundstop,
						(int) gridBoundsbottom);
			}

			// The first tick must measure travel from the fling's own start, not from the previous
			// fling.
			lastScrollY = mScroller.getStartY();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mScrollAnimator.setDuration(1000);
				mScrollAnimator.start();
			}

			return true;
		}
	}

	// Scroll related //
	private void setLayerToSW() {
		if (!isInEditMode()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
	}

	private void setLayerToHW() {
		if (!isInEditMode()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
	}

	/**
	 * Each tick applies the scroller's new travel and clamps it; once the scroller is finished the
	 * animator is stopped and the view switches to a software layer.
	 */
	private void tickScrollAnimation() {
		if (!mScroller.isFinished()) {
			if (mScroller.computeScrollOffset()) {
					// The scroller's travel since the last tick is subtracted from originY, then
					// every bound is clamped again as in onScroll.
					int currY = mScroller.getCurrY();
					originY -= (currY - lastScrollY);
					lastScrollY = currY;

				if (-originX < gridBoundsleft) {
					originX = (int) gridBoundsleft;
				}

				if (((-originX + screenWidth) - verticalSeekBar.getWidth()) > gridBoundsright) {
					originX = -(gridBoundsright - screenWidth);
				}

				if (-originY < gridBoundstop) {
					originY = (int) gridBoundstop;
				}

				if (-originY > gridBoundsbottom) {
					originY = -gridBoundsbottom;
				}

				// surrounding if is for backsetting seekbar only
				if (verticalSeekBar != null) {
					backSetSeekBar((int) -originY / ROW_HEIGHT);
				}
				if (fullWidth < screenWidth) {
					originX = 0;
				}

				invalidate();
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mScrollAnimator.cancel();
			}
			onScrollFinished();
		}
	}

	private void onScrollFinished() {
		setLayerToSW();
	}

	/**
	 * Maps progress to a row-aligned originY, ignoring changes made by backSetSeekBar.
	 */
	public class seekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (backSettingProgress == false) {
				// Progress 20 with 28 px rows gives originY -560, then clamped to the bottom
				// bound.
				originY = -progress * ROW_HEIGHT;

				if (-originY < gridBoundstop) {
					originY = (int) gridBoundstop;
				}

				if (-originY > gridBoundsbottom) {
					originY = -gridBoundsbottom;
				}

				invalidate();
			}
			// The bar is redrawn on every change, including the ones made by backSetSeekBar.
			seekBar.invalidate();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	}

}
