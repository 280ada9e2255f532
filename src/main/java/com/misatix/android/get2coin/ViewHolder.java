/*
 * Caches a prefix-spinner row's views so the adapters skip repeated findViewById lookups.
 */
package com.misatix.android.get2coin;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	TextView label, label2;
	ImageView icon;
}
