/*
 * Shows a hue and saturation wheel on a SurfaceView and lets a touch pick a color for a sheet. The
 * distance from the center picks one of five saturation rings, and the angle picks a 15-degree
 * slice, or a 5-degree slice in solid mode. Each change redraws the wheel and the preview square
 * in the top-left corner. Lifting the finger on the wheel or on the preview returns the pick. When
 * the intent carried a note id, a background task stores the pick on that note and renders the
 * sheet to a PNG before the activity finishes.
 */
package com.misatix.android.get2coin;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileOutputStream;
import java.io.IOException;

public class ChooseSheetColorActivity extends AppCompatActivity implements View.OnTouchListener, SurfaceHolder.Callback {
	private SurfaceHolder holder;
	/**
	 * Surface size in pixels, set in surfaceCreated and surfaceChanged. onTouch derives the wheel
	 * center and diameter from these.
	 */
	private int width = 0;
	private int height = 0;
	/**
	 * Note id from EXTRA_ID. A value of -1 means there is no note, so a confirmed pick only
	 * finishes instead of saving.
	 */
	private long idFromIntent = -1;
	private int hue = 0;
	/**
	 * Starts at 224 until a touch inside the wheel picks a ring; touches only yield 90, 120, 150,
	 * 180 or 210.
	 */
	private int saturation = 224;
	/**
	 * Solid mode draws 72 slices of 5 degrees, tinted mode 24 slices of 15 degrees; read from
	 * EXTRA_SOLID_COLORS in onCreate.
	 */
	boolean solidColors = false;
	/**
	 * Kept for CommitChangesTask, which loads the sheet templates with it.
	 */
	private Context context;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_color);

		SurfaceView surfaceView = findViewById(R.id.colorView);
		surfaceView.setOnTouchListener(this);
		holder = surfaceView.getHolder();
		holder.addCallback(this);

		// recreate() reuses this intent, so a mode switch edits the extra and recreates. The
		// button label names the mode it switches to.
		solidColors = getIntent().getBooleanExtra("EXTRA_SOLID_COLORS", false);
		Button ctlSwitch = findViewById(R.id.solidColorsButton);
    if (solidColors) {
			// Up navigation appears only in solid mode; onOptionsItemSelected turns it into a
			// switch back to tinted colors.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			ctlSwitch.setVisibility(View.VISIBLE);
			ctlSwitch.setText(R.string.tinted_colors);
		}
		else {
			ctlSwitch.setVisibility(View.VISIBLE);
			ctlSwitch.setText(R.string.solid_colors);
		}

		context = this;
  }

	@Override
  protected void onStart() {
	    super.onStart();
	    
	    App.setCurrentActivity(this);
  }

	@Override
  protected void onResume() {
	    super.onResume();
	    
	    // Read on every resume, so after a pause the hue goes back to EXTRA_HUE, default 0.
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	idFromIntent = extras.getLong("EXTRA_ID", -1);
				hue = extras.getInt("EXTRA_HUE", 0);
	    }
	}

  @SuppressLint("NewApi")
	public void onSolidColorsButtonClick(View v) {
		// Flips the stored extra rather than the field; onCreate of the rebuilt activity reads the
		// new value.
		if (solidColors) {
			getIntent().removeExtra("EXTRA_SOLID_COLORS");
		}
		else {
			getIntent().putExtra("EXTRA_SOLID_COLORS", true);
		}

		recreate();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// performClick keeps accessibility click handling for this custom touch listener; the
		// touch is still processed below.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			v.performClick();
		}

		float x = event.getX();
		float y = event.getY();

    int diameter = Math.min(height, width);
		int cx = width / 2;
		int cy = height / 2;

		// Whole-pixel distance from the center. Below diameter/8 lies the black middle disk, where
		// touches are ignored.
		int r = (int) Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy));
		if (r < diameter / 8) {
			return true;
		}
		else if (r < diameter / 2) {
			// Five bands of width 3*diameter/40 from the middle disk outward give index 0..4,
			// mapped so the innermost band gets 210 and the outermost 90, as draw paints them.
			// Example with diameter 800: r = 160 gives 60*5/300 = 1, so (4-1)*30+90 = 180.
			int satr = (4 - (r - diameter / 8) * 5 / (diameter * 3 / 8)) * 30 + 90;
			int hur = -1;
			if (solidColors) {
				// Each slice is drawn from its start hue on, in that hue, so the angle is cut down to
				// the slice's start; +360 keeps the angle positive before %. Example: -1 degree
				// gives 359 % 360 = 359, then 355. Screen y grows downward, so angles run clockwise
				// like drawArc.
				hur = (((int)(360 + Math.atan2(y - cy, x - cx) * 180 / Math.PI)) % 360) / 5 * 5;
			}
			else {
				// Tinted mode uses the same clockwise angle cut down to a multiple of 15, e.g. 37
				// degrees gives 30.
				hur = (((int)(360 + Math.atan2(y - cy, x - cx) * 180 / Math.PI)) % 360) / 15 * 15;
			}

			// Redraws only when the pick changes, so dragging within one cell draws no extra
			// frames.
			if (hue != hur || saturation != satr) {
				hue = hur;
				saturation = satr;

				Canvas canvas = holder.lockCanvas();
				if (canvas != null) {
					draw(canvas, true);
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}

		// outside the wheel only the preview square in the top left corner confirms
		if (r > diameter / 2 && !(x < diameter / 6 && y < diameter / 6)) {
			return true;
		}

		// Down and move events only preview; the result is sent on ACTION_UP alone.
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return true;
		}

		// OK
		Intent resultIntent = new Intent(this, ChooseSheetColorActivity.class);
		resultIntent.putExtra("EXTRA_ID", idFromIntent);
		resultIntent.putExtra("EXTRA_SOLID_COLORS", solidColors); // preserve
		resultIntent.putExtra("EXTRA_TARGET_SATURATION", saturation); // remember

		// The hue is returned as the result code, not as an extra.
		setResult(hue, resultIntent);
		// With a note id, the task saves and finishes in onPostExecute.
		if (idFromIntent >= 0) {
			App.startAsyncTask(new CommitChangesTask());
		}
		else {
			finish();
		}
		
		return true;
	}

	/**
	 * Converts integer HSV to packed ARGB. h in 0..359 picks one of six 60-degree sectors; s and v
	 * run 0..255. Example h=30, s=255, v=255, a=255: i=0, f=30, p=0, t=127, giving 0xFFFF7F00.
	 * Inputs are not clamped, and h of 360 or more lands in the default case.
	 */
	public static int getColorFromHSV(int h, int s, int v, int a) {
		int i = h / 60;
		int f = h % 60;
		// p is the floor level v*(255-s)/255; at s = 0 all three channels equal v.
		int p = (255 - s) * v / 255;
		// falling and rising ramps between p and v within the sector
		int q = v - (v - p) * f / 60;
		int t = (v - p) * f / 60 + p;
		int r, g, b;
		switch (i) {
		case 1:
			r = q;
			g = v;
			b = p;
			break;
		case 2:
			r = p;
			g = v;
			b = t;
			break;
		case 3:
			r = p;
			g = q;
			b = v;
			break;
		case 4:
			r = t;
			g = p;
			b = v;
			break;
		case 5:
			r = v;
			g = p;
			b = q;
			break;
		case 0:
		default:
			r = v;
			g = t;
			b = p;
		}

		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	public void draw(Canvas canvas, boolean fullRedraw) {
		String s = "onTouch(" + fullRedraw + ")";

    if (fullRedraw) {
      canvas.drawColor(0xff000000);
    }

    // Centers a square of the shorter side; onTouch assumes the same center and diameter.
    int diameter = Math.min(canvas.getHeight(), canvas.getWidth());
    int offx = (canvas.getWidth() - diameter) / 2;
    int offy = (canvas.getHeight() - diameter) / 2;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		paint.setColor(getColorFromHSV(hue % 360, saturation, 255, 255));
		// Drawn in the same top-left area that onTouch accepts as a confirm tap.
		canvas.drawRect(1, 1, diameter / 6, diameter / 6, paint);

    if (fullRedraw) {
		  // Five nested sets of pie wedges are drawn outer to inner. Each set is inset a further
		  // 3*diameter/40 per side, so it covers the middle of the one before. Ring r uses
		  // saturation 90 + 30*r.
		  for(int r = 0; r < 5; r ++) {
		  	RectF rect = new RectF(offx + diameter * r * 3 / 40, offy + diameter * r * 3 / 40,
		  			offx + diameter - diameter * r * 3 / 40, offy + diameter - diameter * r * 3 / 40);
		    if (solidColors) {
			  	for(int h = 0; h < 360; h += 5) {
			  		paint.setColor(getColorFromHSV(h, 90 + 30 * r, 255, 255));
					  canvas.drawArc(rect, h, 5, true, paint);
			    }
		    }
		    else {
			  	for(int h = 0; h < 360; h += 15) {
			  		paint.setColor(getColorFromHSV(h, 90 + 30 * r, 255, 255));
					  canvas.drawArc(rect, h, 15, true, paint);
			    }
		    }
		  }
		
			paint.setColor(0xff000000);
			// A black disk of radius diameter/8 covers the middle, matching the dead zone in
			// onTouch.
			canvas.drawArc(new RectF(offx + 3 * diameter / 8, offy + 3 * diameter / 8, offx + 3 * diameter / 8 + diameter / 4,
						offy + 3 * diameter / 8 + diameter / 4), 0, 360, true, paint);
    }
	}

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int newWidth,
      int newHeight) {
    // Skips the redraw when the size is unchanged.
    if (width == newWidth && height == newHeight) {
      return;
    }
    width = newWidth;
    height = newHeight;
    
    Canvas canvas = holder.lockCanvas();
    if (canvas != null) {
      draw(canvas, true);
      holder.unlockCanvasAndPost(canvas);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
  	Canvas canvas = holder.lockCanvas();
  	if (canvas != null) {
  		width = canvas.getWidth();
  		height = canvas.getHeight();
  		
  	  Button ctl = findViewById(R.id.solidColorsButton);
  	  int diameter = Math.min(height, width);
  	  // Gives the mode button at least the preview square's height.
  	  if (ctl.getHeight() < diameter / 6) {
	  	  ctl.setMinimumHeight(diameter / 6);
  	  }
  	  
    	draw(canvas, true);
  		holder.unlockCanvasAndPost(canvas);
  	}
  }

  @SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Sets tinted mode and rebuilds the activity from the edited intent.
				solidColors = false;
				getIntent().removeExtra("EXTRA_SOLID_COLORS");
				
				recreate();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
  }

//------------------------------------------------------------------------------
// CommitChangesTask
//------------------------------------------------------------------------------

  private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {
    private ProgressDialog m_Progress;

    @Override
    protected void onPreExecute() {
      // Indeterminate dialog shown for the whole save and dismissed in onPostExecute.
      m_Progress = ProgressDialog.show(ChooseSheetColorActivity.this, null, getString(R.string.saving), true);
   }

    @Override
    protected Boolean doInBackground(Void... params) {
    	// Runs off the UI thread. It loads the note by id, writes the pick, then renders the sheet
    	// image file; any false return skips the later steps.
    	DataAdapter dataAdapter = new DataAdapter();
    	dataAdapter.open(false);
    	DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(idFromIntent);
    	if (info == null) {
    		String s = "doInBackground(): no Info with id " + idFromIntent;
    		dataAdapter.close();
    		return false;
    	}

  		info.setHueValue(hue);
    	info.setSolidColor(solidColors);
    	info.setTargetSaturation(saturation);
    	// The offset is in seconds, hence the factor 1000 to reach milliseconds.
    	info.setCreationTime(System.currentTimeMillis() + 1000L * App.mDiffNosServerTimeVsLocalTime);
    	if (!dataAdapter.updateBotherMeNote(info)) {
    		dataAdapter.close();
    		return false;
    	}
    	dataAdapter.updateBotherMeNote(info);
    	dataAdapter.close();
    	
      int sheetType = info.getSheetType();
	  	Bitmap bmBackground = TemplateManager.getSheetBitmap(context, sheetType);
	  	if (bmBackground == null) {
	  		return false;
	  	}
    	Bitmap sheetBitmap = DrawingHelpers.getSheetBitmap(dataAdapter, bmBackground, TemplateManager.getMaskBitmap(context, sheetType), info);
    		
    	Bitmap bitmap;
			// Allocation failures, including out-of-memory errors, are caught as Throwable and end
			// the task with false.
			try {
				bitmap = Bitmap.createBitmap(sheetBitmap.getWidth(), sheetBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			} catch (Throwable e1) {
				return false;
			}
    	Canvas canvas = new Canvas(bitmap);
    	Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(sheetBitmap, new Matrix(), paint);
			
			// A failure while drawing the saved paths is caught, so the sheet is still written
			// without them.
			if (info.hasDrawing()) {
				try {
					DrawingHelpers.drawPaths(canvas, dataAdapter.getPathsFromDrawingFile(idFromIntent), info.getAgeInDays(), true);
				} catch (Exception e) {
					String s = "paint drawing on sheet:" + e;
				}
			}

	    FileOutputStream fos = null;
	  	// Writes PNG to the note's sheet file; the finally block closes the stream even if
	  	// compress throws.
	  	try {
		    fos = dataAdapter.openSheetFileOutput(idFromIntent);
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	  	}
	  	catch (Exception e) {
	  		String s = "doInBackground(): " + e;
	  	}
	  	finally {
        if (fos != null) {
        	try {
						fos.close();
					} catch (IOException e) {}
        }
	  	}
			
    	return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
    	// Dismissal errors are swallowed so finish() runs for either result.
    	try {
				m_Progress.dismiss();
				m_Progress = null;
    	}
    	catch (Exception e) {
    	}

    	finish();
    }
  }
}
