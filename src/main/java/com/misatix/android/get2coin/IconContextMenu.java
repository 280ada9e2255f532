/*
 * Builds a list dialog whose rows are a text label with an optional icon on the left. Callers add
 * items with addItem, set a listener, then call createMenu and show the returned Dialog. A tap on
 * a row passes that item's actionTag to the listener's onClick, and a dismissal, including one
 * caused by cancelling, reaches its onDismiss. All items live in one IconMenuAdapter, which also
 * creates the row views.
 */
package com.misatix.android.get2coin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class IconContextMenu implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	
	/** Parent Activity */
	private Context parentActivity;	
	
	/** Menu Adapter */
	private IconMenuAdapter menuAdapter = null;
	/**
	 * Counts addItem calls, so it equals the adapter's item count; read through size().
	 */
	private int itemCount = 0;
	
	
	/** Click Handler */
	private IconContextMenuOnClickListener clickHandler = null;
	

	/**
	 * Constructor
	 * 
	 * @param activity Parent Activity
	 */
	public IconContextMenu(Context activity) {
		
		// parent
		this.parentActivity = activity;
		
		// setup the adapter
		menuAdapter = new IconMenuAdapter(this.parentActivity);

	}
	
	/**
	 * Add Item
	 * 
	 * @param textId - Text ID
	 * @param drawableId - Drawable ID
	 * @param actionTag - Action Tag
	 */
	public void addItem(int textId, int drawableId, int actionTag,boolean checked) {
		
		// resources
		Resources res = parentActivity.getResources();

		// add
		menuAdapter.addItem(new IconContextMenuItem(res, textId, drawableId, actionTag,checked));
		
		itemCount++;
	}
	public void addItem(String text, int drawableId, int actionTag) {
		
			// resources
		Resources res = parentActivity.getResources();

		// add
		menuAdapter.addItem(new IconContextMenuItem(res, text, drawableId, actionTag,false));
		
		itemCount++;
	}
	/**
	 * Create and return a Dialog which can be shown
	 * 
	 * @param menuName - Menu Name
	 * @return Dialog
	 */
	public Dialog createMenu(String menuName,int imageResource) {
		// create the menu
		AlertDialog.Builder menuDialog = new AlertDialog.Builder(parentActivity);
		if (menuName != null && menuName.length()>0)
			menuDialog.setTitle(menuName);
		if (imageResource !=0)
		 menuDialog.setIcon(imageResource);
		menuDialog.setAdapter(menuAdapter,
					new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
							
							// catch the selected item
							IconContextMenuItem menuItem = (IconContextMenuItem) menuAdapter.getItem(which);
							
							// pass on the click event
							if (clickHandler != null) 
								clickHandler.onClick(menuItem.actionTag);
					}});
		menuDialog.setInverseBackgroundForced(true);
		// return the Dialog
		Dialog dlg = menuDialog.create();
		// The dialog reports cancel and dismiss to this object, which forwards dismissal to the
		// click handler.
		dlg.setOnCancelListener(this);
		dlg.setOnDismissListener(this);
		return dlg;
	}
	
	/**
	 * On Cancel
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

		try {
			// Cancelling dismisses the dialog, which in turn runs onDismiss.
			dialog.dismiss();	
		} catch(Exception ex) {}
		
	}

	/**
	 * On Dismiss
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
        if(clickHandler != null) clickHandler.onDismiss();
	}

	/**
	 * On Menu Item Click handler
	 * 
	 * @param l - Click Handler
	 */
	public void setOnClickListener(IconContextMenuOnClickListener l) {
		this.clickHandler = l;
	}
	
	/**
	 * Get Menu Size
	 */
	public int size() {
		return this.itemCount;
	}
	
    public interface IconContextMenuOnClickListener {

		public void onClick(int menuId);
        /**
         * Defaults to doing nothing, so an implementation needs only onClick.
         */
        public default void onDismiss(){};

    }

	/**
	 * Menu Item
	 */
	protected class IconContextMenuItem {
		
		public final CharSequence text;
		public Drawable image;
		public final int actionTag;
		
		/**
		 * checked appends " ✓" to the label, which getView then uses to show the row in bold.
		 */
		public IconContextMenuItem(Resources res, int textId, int drawableId, int actionTag, boolean checked) {
			if (checked)
			    this.text = res.getString(textId)+" ✓";
			else	
				this.text = res.getString(textId);

			// A drawableId of -1 gives a row with no icon.
			if (drawableId != -1) {
				image = res.getDrawable(drawableId);
				// Icons wider than 96 pixels are drawn into a 96 x 96 bitmap, so a 192 x 96
				// drawable is squeezed to a square; narrower icons keep their own size.
				if (image.getIntrinsicWidth() > 96 ) {
					// drawn into a 96 x 96 bitmap, whatever kind of drawable it is
					Bitmap scaled = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
					image.setBounds(0, 0, 96, 96);
					image.draw(new Canvas(scaled));
					image = new BitmapDrawable(res, scaled);
				}
			}
			else
				image = null;
			this.actionTag = actionTag;
		}
		/**
		 * Same as the resource-id constructor but takes the label text directly; addItem(String,
		 * ...) always passes checked as false.
		 */
		public IconContextMenuItem(Resources res, String text, int drawableId, int actionTag, boolean checked) {
			if (checked)
			    this.text = text+" ✓";
			else	
				this.text = text;
	
			if (drawableId != -1) {
				image = res.getDrawable(drawableId);
				if (image.getIntrinsicWidth() > 96 ) {
					// drawn into a 96 x 96 bitmap, whatever kind of drawable it is
					Bitmap scaled = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
					image.setBounds(0, 0, 96, 96);
					image.draw(new Canvas(scaled));
					image = new BitmapDrawable(res, scaled);
				}
			} else
				image = null;
			this.actionTag = actionTag;
		}
	}
	
	/**
	 * Menu Adapter
	 */
	protected class IconMenuAdapter extends BaseAdapter {
		
		private ArrayList<IconContextMenuItem> mItems = new ArrayList<IconContextMenuItem>();
		private Context context = null;
		
		public IconMenuAdapter(Context context) {
			this.context = context;
		}
		
		public void addItem(IconContextMenuItem it) { 
			mItems.add(it); 
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the action tags, so ids repeat when two items share a tag.
			IconContextMenuItem item = (IconContextMenuItem) this.getItem(position);
			return item.actionTag;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// get the item
			IconContextMenuItem item = (IconContextMenuItem) this.getItem(position);
			
			// resources
			Resources res = parentActivity.getResources();
			
			// view
			if (convertView == null) {
				// New rows are plain TextViews with 5 dp padding, 18 sp text and 14 dp between
				// icon and text; recycled rows keep these settings.
				TextView ret = new TextView(context);
				convertView = ret;
				
				AbsListView.LayoutParams convertViewParams = 
					new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT, 
						AbsListView.LayoutParams.WRAP_CONTENT);
				
				ret.setLayoutParams(convertViewParams);
				
				// slim down a bit
				ret.setPadding((int)toPixel(res, 5),(int)toPixel(res, 5),(int)toPixel(res, 5),(int)toPixel(res, 5));
				ret.setGravity(Gravity.CENTER_VERTICAL);
				ret.setTextSize(18);
				ret.setCompoundDrawablePadding((int)toPixel(res, 14));
				
			}
			TextView tv = (TextView) convertView;
			tv.setTag(item);
			tv.setText(item.text);
			// Bold is chosen from the label text, so a String label that itself contains " ✓" is
			// also bold; the typeface is set either way so a recycled row does not keep a previous
			// row's style.
			if (item.text.toString().contains(" ✓")) {
				tv.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				tv.setTypeface(Typeface.DEFAULT);
			}

			// Passing a null image clears any icon left from a recycled row.
			tv.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
			return tv;
		}
		
		/**
		 * Convert DPI to Pixels
		 * 
		 * @param resources
		 * @param dip
		 * @return float
		 */
		private float toPixel(Resources resources, int dip) {
			// Converts dp to pixels with the screen density, so 5 dp at density 2.0 gives 10 px.
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
		}
		
	}
}
