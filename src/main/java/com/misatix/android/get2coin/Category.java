/*
 * Key-value node whose children list lets categories form a tree.
 */
package com.misatix.android.get2coin;

import java.util.ArrayList;

public class Category {
	public String key;
	public String val;
	public ArrayList<Category> children;
}
