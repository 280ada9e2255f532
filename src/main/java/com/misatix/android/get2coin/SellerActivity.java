/*
 * Lets the user build a seller profile in three panels (part1, part2, part3) and send it to a
 * server, and provides a public static HTTPS helper for GET and POST requests. onCreate fills
 * pickers from a raw language list and FunctionChoiceActivity.categories, then redraws each list
 * stored in the shared FunctionChoiceActivity.sellerProfile JSON as a row with a delete button.
 * Each add, delete or watched edit changes that JSON and stamps "lastmodified" with
 * server-adjusted seconds. Rows and JSON array entries stay in the same order, because deleting a
 * row removes the array entry at the row's index. onContinue2 saves the profile locally and
 * uploads it on a worker thread when it changed since the last upload, and services are listed and
 * deleted through the same helper off the UI thread.
 */
package com.misatix.android.get2coin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.misatix.android.get2coin.IconContextMenu.IconContextMenuOnClickListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerActivity extends AppCompatActivity implements View.OnTouchListener, TextWatcher {
	
	private static final String [] langLevels = {"basic", "conversational", "fluent", "native"};
	/**
	 * String ids for language levels, in level order. A stored level number n from 1 to 4 is shown
	 * with languagelevelIds[n - 1], because spinner position 0 is the prompt and the stored number
	 * is the spinner position.
	 */
	private static final int [] languagelevelIds = {R.string.levelBasic, R.string.levelConversational, R.string.levelFluent, R.string.levelNative};
	/**
	 * The same scheme for skill levels 1 to 3; for example a stored level 2 is shown with
	 * levelIntermediate.
	 */
	private static final int [] skilllevelIds = {R.string.levelBeginner, R.string.levelIntermediate, R.string.levelExpert};
	
	/**
	 * Chooses whether the nickname and picture come from the "...Add" preference keys. It is read
	 * from the profile in onCreate, switched by the profile menu, and written back as
	 * "issecondaryprofile" in onContinue2.
	 */
	boolean isSecondaryProfile;
	/**
	 * Language key to display name, parsed from R.raw.languages. Both the language spinner's item
	 * list and its selection handler walk this object's keys, so item position p after the prompt
	 * is the p-th key.
	 */
	JSONObject langNames = null;
	/**
	 * Set while MessSettingsActivity is being started from this screen, so the menu's edit entry
	 * does not start it a second time. It is cleared by the result for request 1903 and when the
	 * profile menu is dismissed.
	 */
	boolean messSettRunning = false;

	/**
	 * Sends GET when sendData and bodyStream are both null, otherwise POST. Missing phonenumber,
	 * accesskey, deviceid and vc parameters are appended first.
	 */
	public static App.HttpsResponse SendHttpsRequest(String sendURL, byte [] sendData, ByteArrayOutputStream bodyStream) throws Exception
	{
		URL url;
		// Returned whatever the outcome: statusCode holds the last status seen, and retData is
		// assigned only in the 200 branch.
		App.HttpsResponse ret = new App.HttpsResponse();
		boolean breakOuter = true;	// repeat until data has been received

			// Cached preference values; a null or empty value is simply not appended.
			String phonenumber = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
			String mAccesskey = XMPPTransfer.getSharedPreferencesString_Cached("accesskey");
			// A URL that already carries one of the two default access keys gets neither the phone
			// number nor the user's own key added, but still gets deviceid and vc.
			boolean hasAccessKeyParam = sendURL.contains("accesskey=" + App.mDefaultAccesskey1) || sendURL.contains("accesskey=" + App.mDefaultAccesskey2);

			if ((hasAccessKeyParam == false) && (sendURL.contains("phonenumber=") == false) && (phonenumber != null) && (phonenumber.length() != 0))
			{
				// add own phone number
				sendURL += (sendURL.contains("?") ? "&" : "?") + "phonenumber=" + phonenumber;
			}
			if ((hasAccessKeyParam == false) && (sendURL.contains("accesskey=") == false) && (mAccesskey != null) && (mAccesskey.length() != 0))
				sendURL += (sendURL.contains("?") ? "&" : "?") + "accesskey=" + mAccesskey;
			// deviceid and vc are appended whether or not a default key is present, so every
			// request carries both.
			if (sendURL.contains("deviceid=") == false)
				sendURL += (sendURL.contains("?") ? "&" : "?") + "deviceid=" + XMPPPhonenumber.getAppDeviceId();
			if (sendURL.contains("vc=") == false)
				sendURL += (sendURL.contains("?") ? "&" : "?") + "vc=" + App.mVersionCode;
			url = new URL(sendURL);
			// Allows a single access key exchange per call; a second 403 goes straight to the
			// failure toast.
			boolean gotAccessKey = false;
			// Loops until a 200 clears breakOuter or a final 403 breaks out. A first 401 sends the
			// request again with the other account; a second one or any other status ends the loop,
			// and timeouts or I/O errors throw to the caller.
			boolean swapped = false;
			while (breakOuter) 
			{
				// A connection serves one request, so every pass of the loop opens a new one on
				// the current URL.
				HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
				
				connection.setAllowUserInteraction(false);
				connection.setInstanceFollowRedirects(true);

				connection.setDoInput(true);
					connection.setDoOutput(true);
				connection.setUseCaches(false);
				
				// Seven-second limits for both connecting and reading.
				connection.setConnectTimeout(7000);
				connection.setReadTimeout(7000);
				

				// Example: package "com.misatix.android.get2coin" gives "get2coin/<versionCode> "
				// followed by the system http.agent value.
				String userAgent = App.getContext().getPackageName();
				userAgent = userAgent.substring(userAgent.lastIndexOf('.') + 1);
				userAgent += "/" + App.mVersionCode;
				String sysUserAgent = System.getProperty("http.agent");
				userAgent += " " + sysUserAgent;
				connection.setRequestProperty("User-Agent", userAgent);
				
				// Built inside the loop, so a retry after the account swap below reads the App
				// credential fields again.
				String userpass = App.FUNCTION45806_USERNAME + ":" + App.FUNCTION45806_PASSWORD;
				// Base64.DEFAULT ends its output with a line break; trim() removes it so the
				// header value stays on one line.
				byte [] auth = Base64.encodeToString(userpass.getBytes(), Base64.DEFAULT).trim().getBytes();
				connection.setRequestProperty("Authorization", "Basic " + new String(auth));

				// Without a body the request is sent by connect(). When both body sources are
				// given, sendData wins and bodyStream is ignored.
				if ((sendData == null) && (bodyStream == null))
				{
					connection.setRequestMethod("GET");
				
					connection.connect();
				}
				else
				{
					connection.setRequestMethod("POST");
					
					connection.setRequestProperty("Connection", "Keep-Alive");
					
					// Every body goes out with this content type, including the JSON text that
					// onContinue2 uploads.
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

					if (sendData != null)
					{
						BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
						bos.write(sendData);
						bos.flush();
						bos.close();
					}
					else
					if (bodyStream != null)
						bodyStream.writeTo(connection.getOutputStream());
				}

				// getResponseCode() sends the request if it has not gone yet and blocks until the
				// status line arrives.
				int responseCode = connection.getResponseCode();
				ret.statusCode = responseCode;
				if (responseCode == 200) //HttpURLConnection.HTTP_OK)
				{
					// -1 means the server gave no length, for example with a chunked response, so
					// the body is gathered in 16 KB pieces until end of stream.
					int contentLength = connection.getContentLength();
					
					if (contentLength == -1)
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();// Create extra buffer to store read data...
						byte [] byteBuff = new byte[16384];
						
						InputStream is = connection.getInputStream();	// Get connection's Input Stream
					    for (int n; (n = is.read(byteBuff)) != -1;)
					    {
							if (n > 0)
								baos.write(byteBuff, 0, n);	// Write read data from byteBuff to ByteArrayOutputStream(BAOS)
					    }
					    baos.close();
					    ret.retData = baos.toByteArray();
					}
					else
					{
						// With a known length the array is sized once and filled at an advancing
						// offset; for example 5000 bytes arriving as 4096 and 904 take two reads,
						// at offsets 0 and 4096.
						ret.retData = new byte[contentLength];
						
					    BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
					    // read until the buffer is full or the stream ends
					    for (int n = 0, read; (n < ret.retData.length) && ((read = input.read(ret.retData, n, ret.retData.length - n)) >= 0); n += read) ;
					    input.close();
					}
					// Clearing the flag ends the loop after this pass with the body in retData.
					breakOuter = false;
				}
				else
				if (responseCode == 401 && !swapped)
				{
					// wrong userpass
					App.swapFunction45806ServerAccounts(userpass);
					// Recording the swap makes a second 401 fall through to the final break, so
					// this status gets at most two tries per call.
					swapped = true;
				}
				else
				if (responseCode == 403)	
				{
					//Forbidden
					if (gotAccessKey == false)
					{
						// Takes the 32 characters after "accesskey=" as the current key and asks
						// XMPPPhonenumber.changeAccessKey for a replacement.
						int idxAk = sendURL.indexOf("accesskey=");
						if (idxAk != -1)
						{
							String oldAccesskey = sendURL.substring(idxAk + "accesskey=".length(), idxAk + "accesskey=".length() + 32);
							String newAccesskey = XMPPPhonenumber.changeAccessKey(oldAccesskey);
							// An empty replacement means no new key was obtained, and the request
							// is reported as failed below.
							if (newAccesskey.length() > 0)
							{
								// The new key replaces the old one in the URL, and a fresh URL
								// object is needed because the loop opens connections from url.
								sendURL = sendURL.replace("accesskey=" + oldAccesskey, "accesskey=" + newAccesskey);
								gotAccessKey = true;
								url = new URL(sendURL);
								continue;
							}
						}
					}

					// Reached on a 403 that a new key could not answer: the URL had no access key,
					// the exchange returned nothing, or the retried request was refused again.
					ToastActivity.ShowToast(App.getContext().getString(R.string.authorizationFailed), ret.statusCode, sendURL);

					break;
				}
				else
					break;
			}
		// After a break, statusCode holds the non-200 status that ended the loop.
		return ret;
	}
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The layout holds the three panels, the pickers and the containers that the add methods
        // fill with rows.
        setContentView(R.layout.seller);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        (findViewById(R.id.content)).setOnTouchListener(this);
        
        // Language picker entries: item 0 is a prompt and the rest follow the key order of
        // langNames.
        List <String> items = new ArrayList<String>();
        try
        {
        	// The raw resource is read into one 8192-byte buffer; the loop ends when the buffer is
        	// full or read returns 0 or -1, and only the bytes read are decoded.
        	byte [] buffer = new byte[8192];
        	InputStream iStream = this.getResources().openRawResource(R.raw.languages);
        	int length = 0, read;
        	while ((read = iStream.read(buffer, length, buffer.length - length)) > 0)
        		length += read;
    		iStream.read(buffer);
    		iStream.close();
    		String s = new String(buffer, 0, length);
    		// If reading or parsing throws, the exception is swallowed and the spinner shows only
    		// the entries added before the failure, possibly none.
    		langNames = new JSONObject(s);
    		items.add(getString(R.string.selectLanguage));
        	for (Iterator iter = langNames.keys(); iter.hasNext() ; )
        	{
        		String key = (String) iter.next();
        		String val = langNames.getString(key);
        		items.add(val);
        	}
        }
        catch (Exception e)
        {
        	
        }
		final Spinner langSpin = findViewById(R.id.language);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		langSpin.setAdapter(adapter);
		// Picking a language (pos > 0) gives the level spinner a listener bound to that language's
		// key and opens it; the prompt at pos 0 hides the level spinner.
		langSpin.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				final Spinner langLevelSpin = findViewById(R.id.level);
				// Advances the key iterator pos times, so the last key read belongs to the chosen
				// item; for example pos 3 yields the third key of langNames.
				Iterator<String> iter = langNames.keys();
				String key = null;
				for (int p = pos; p > 0 ; p--)
				{
					key = iter.next();
				}
				final String finalLangKey = key;
				// Replaces the listener installed for any earlier language pick, so a level choice
				// is always stored for the most recent language.
				langLevelSpin.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int pos, long arg3) {
						// Position 0 is the "select level" prompt; the setSelection(0) in
						// onCancelLanguage also arrives here and is ignored.
						if (pos > 0)
						{
							try
							{
								// Stored as "<language key>:<level position>"; for example level
								// position 3 gives "<key>:3", which is later shown with
								// languagelevelIds[2].
								String langNo = "" + finalLangKey + ":" + pos;
								JSONArray languages;
								if (FunctionChoiceActivity.sellerProfile.has("languages"))
									languages = FunctionChoiceActivity.sellerProfile.getJSONArray("languages");
								else
									languages = new JSONArray();
								languages.put(langNo);
								FunctionChoiceActivity.sellerProfile.put("languages", languages);
								// lastmodified is seconds since the epoch shifted by
								// App.mDiffNosServerTimeVsLocalTime, so it is on the server's
								// clock; onContinue2 compares it with the last upload time.
								long mills = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime; 
								FunctionChoiceActivity.sellerProfile.put("lastmodified", mills);
								// The row text is the language name followed by the level name in
								// parentheses, the same form onCreate rebuilds from the stored
								// entry.
								addLanguage(langNames.getString(finalLangKey) + " (" + getString(languagelevelIds[pos - 1]) + ")");
							}
							catch (JSONException jae)
							{
							}
							// Hides both spinners and returns them to their prompts even when the
							// JSON update threw.
							onCancelLanguage(null);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						langLevelSpin.setSelection(0);
					}
					
				});
				
				// The level spinner only appears after a real language has been picked.
				if (pos > 0)
				{
					langLevelSpin.setVisibility(View.VISIBLE);
					// The click is posted 100 ms later so the spinner that was just made visible
					// opens its list after the visibility change has been processed.
					Handler handler = new Handler();
					Runnable r = new Runnable() {
						 public void run() 
						 {
							 langLevelSpin.performClick();
						 }
					};
					handler.postDelayed(r, 100);
				}
				else
				{
					langLevelSpin.setVisibility(View.GONE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				langSpin.setSelection(0);
			}
		});
		
		// Level entries are the prompt at 0 and the four language levels at 1 to 4, matching the
		// stored level numbers.
		items = new ArrayList<String>();
		items.add(getString(R.string.selectLevel));
		Spinner langLevelSpin = findViewById(R.id.level);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		for (int i = 0; i < languagelevelIds.length; i++)
			items.add(getString(languagelevelIds[i]));
		langLevelSpin.setAdapter(adapter);
		
		items = new ArrayList<String>();
		
		items.add(getString(R.string.selectCategory));
		// When no categories are loaded, only the prompt is offered.
		if (FunctionChoiceActivity.categories != null)
		{
			for (Category cat : FunctionChoiceActivity.categories.children)
			{
				items.add(cat.val);
			}
		}
		
		final Spinner catSpin = findViewById(R.id.category);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		catSpin.setAdapter(adapter);
		// Picking a top category (pos > 0) fills the subcategory spinner with its children and
		// opens it; the prompt hides the subcategory spinner.
		catSpin.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, final int pos,
					long arg3) {
				if (pos > 0)
				{
					// pos - 1 because item 0 is the prompt; for example pos 2 selects
					// children.get(1).
					final Category cat = FunctionChoiceActivity.categories.children.get(pos - 1);
					
					List <String> items = new ArrayList<String>();
					
					items.add(getString(R.string.selectCategory));
					for (Category child : cat.children)
					{
						items.add(child.val);
					}
					
					// A fresh adapter per top category, with its own prompt at position 0.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(SellerActivity.this,
							android.R.layout.simple_spinner_item, items);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
					final Spinner subCatSpin = findViewById(R.id.subcategory);
					subCatSpin.setVisibility(View.VISIBLE);
					subCatSpin.setAdapter(adapter);
					// Each category pick installs a new listener bound to that category, so a
					// subcategory is always paired with its own parent.
					subCatSpin.setOnItemSelectedListener(new OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> arg0, View arg1,
								int pos, long arg3) {
					        
					        if (pos > 0)
					        {
					        	// The subcategory key is what gets stored; the display text joins
					        	// the names of both levels instead.
					        	Category cat2 = cat.children.get(pos - 1);
					        	String userAddedText = cat2.key;
								try
								{
									JSONArray occupation;
									if (FunctionChoiceActivity.sellerProfile.has("occupation"))
										occupation = FunctionChoiceActivity.sellerProfile.getJSONArray("occupation");
									else
										occupation = new JSONArray();
									occupation.put(userAddedText);
									FunctionChoiceActivity.sellerProfile.put("occupation", occupation);
									long mills = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime; 
									FunctionChoiceActivity.sellerProfile.put("lastmodified", mills);
									
									userAddedText = cat.val + " / " + cat2.val;
									addOccupation(userAddedText);
								}
								catch (JSONException jae)
								{
								}
								// Hides both category spinners and returns the top one to its
								// prompt, so the next add starts from the top level.
								onCancelOccu(null);
					        }
						}
	
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
							subCatSpin.setSelection(0);
						}
						
					});
					
					Handler handler = new Handler();
					Runnable r = new Runnable() {
						 public void run() 
						 {
							 subCatSpin.performClick();
						 }
					};
					// Same 100 ms delay as for the level spinner, so the subcategory list opens
					// after the spinner becomes visible.
					handler.postDelayed(r, 100);
				}
				else
				{
					final Spinner subCatSpin = findViewById(R.id.subcategory);
					subCatSpin.setVisibility(View.GONE);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				catSpin.setSelection(0);
			}
		});

		// Skill levels: prompt at 0, levels 1 to 3, matching the number stored by onOKSkill.
		Spinner skillLevelSpin = findViewById(R.id.skillLevel);
		items = new ArrayList<String>();
		items.add(getString(R.string.selectLevel));
		for (int i = 0; i < skilllevelIds.length; i++)
			items.add(getString(skilllevelIds[i]));
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		skillLevelSpin.setAdapter(adapter);

		// The separator filters of the skill, education and certificate fields, in place before the
		// first entry of any kind.
		EditText skillName = findViewById(R.id.skillName);
		skillName.addTextChangedListener(new TextWatcher() {

			// previous holds the text from before each edit. editRunning stops the restoring
			// clear()/append() from overwriting that snapshot or being checked again.
			String previous;
			boolean editRunning;
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				if (editRunning == false)
					previous = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// reject the separators used in the stored skill entry
				if ((editRunning == false) &&
						((s.toString().contains(":") == true) || 
						 (s.toString().contains(",") == true) ||
				 		 (s.toString().contains("\n") == true)))
				{
					// Restoring previous undoes the whole edit, so pasting text that contains a
					// ":" leaves the field exactly as it was before the paste.
					editRunning = true;
					s.clear();
					s.append(previous);
					editRunning = false;
				}
			}
		});

		// The same undo guard as the skill field, but "|" is rejected because education and
		// certificate fields are joined with "|". One instance serves all eight fields; its
		// snapshot is taken from whichever field is being edited.
		TextWatcher pipeWarner = new TextWatcher(){
			String previous;
			boolean editRunning;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (editRunning == false)
					previous = s.toString();
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if ((editRunning == false) &&
					((s.toString().contains("|") == true) ||
					 (s.toString().contains(",") == true) ||
					 (s.toString().contains("\n") == true)))
				{
					editRunning = true;
					s.clear();
					s.append(previous);
					editRunning = false;
				}
			}
		};
		EditText edu0 = findViewById(R.id.edu0);
		edu0.addTextChangedListener(pipeWarner);
		EditText edu1 = findViewById(R.id.edu1);
		edu1.addTextChangedListener(pipeWarner);
		EditText edu2 = findViewById(R.id.edu2);
		edu2.addTextChangedListener(pipeWarner);
		EditText edu3 = findViewById(R.id.edu3);
		edu3.addTextChangedListener(pipeWarner);
		EditText edu4 = findViewById(R.id.edu4);
		edu4.addTextChangedListener(pipeWarner);

		EditText cert0 = findViewById(R.id.cert0);
		cert0.addTextChangedListener(pipeWarner);
		EditText cert1 = findViewById(R.id.cert1);
		cert1.addTextChangedListener(pipeWarner);
		EditText cert2 = findViewById(R.id.cert2);
		cert2.addTextChangedListener(pipeWarner);

		// Rebuilds each stored list as rows and shows its add button only below that list's limit;
		// any exception ends the restore, leaving later fields at their layout defaults.
		try
		{
			JSONArray occupation;
			if (FunctionChoiceActivity.sellerProfile.has("occupation"))
				occupation = FunctionChoiceActivity.sellerProfile.getJSONArray("occupation");
			else
				occupation = new JSONArray();
			for (int i = 0; i < occupation.length(); i++)
			{
				try
				{
					String tmp = occupation.getString(i);
					// Occupations are stored as a slash path. Each growing prefix is looked up in
					// catNames, so "4/12" is shown as the name for "4", then " / ", then the name
					// for "4/12".
					String [] catNos = tmp.split("/");
					String catNames = "";
					String catNoJoin = "";
					for (String cat : catNos)
					{
						if (catNoJoin.length() == 0)
							catNoJoin = cat;
						else
							catNoJoin += "/" + cat;
						String catNm = FunctionChoiceActivity.catNames.get(catNoJoin);
						
						if (catNames.length() > 0)
							catNames += " / ";
						catNames += catNm;
					}
					String userAddedText = catNames;
					addOccupation(userAddedText);
				}
				catch (JSONException jae)
				{
				}				
			}
			View addOccu = findViewById(R.id.addOccu);
			// At most 8 occupations; the add button disappears at 8, the same limit onCancelOccu
			// applies.
			addOccu.setVisibility(occupation.length() < 8 ? View.VISIBLE : View.GONE);

			JSONArray languages;
			if (FunctionChoiceActivity.sellerProfile.has("languages"))
				languages = FunctionChoiceActivity.sellerProfile.getJSONArray("languages");
			else
				languages = new JSONArray();
			for (int i = 0; i < languages.length(); i++)
			{
				try
				{
					// Entries come from the language picker as "<key>:<n>"; n selects
					// languagelevelIds[n - 1] for the level text.
					String [] tmp = languages.getString(i).split(":");
					addLanguage(langNames.getString(tmp[0]) + " (" + getString(languagelevelIds[Integer.parseInt(tmp[1]) - 1]) + ")");
				}
				catch (JSONException jae)
				{
				}
			}
			View addLang = findViewById(R.id.addLanguage);
			// At most 6 languages, matching the check in onCancelLanguage.
			addLang.setVisibility(languages.length() < 6 ? View.VISIBLE : View.GONE);

			JSONArray skills;
			if (FunctionChoiceActivity.sellerProfile.has("skills"))
				skills = FunctionChoiceActivity.sellerProfile.getJSONArray("skills");
			else
				skills = new JSONArray();
			for (int i = 0; i < skills.length(); i++)
			{
				try
				{
					// Entries are "<name>:<n>". The skill field filter keeps ":" out of names, so
					// the split gives the name and the level number.
					String [] tmpSk = skills.getString(i).split(":");
					addSkill("" + tmpSk[0] + " (" + getString(SellerActivity.skilllevelIds[Integer.parseInt(tmpSk[1]) - 1]) + ")");
				}
				catch (JSONException jae)
				{
				}
			}
			View addSkill = findViewById(R.id.addSkill);
			// At most 8 skills, matching onCancelSkill.
			addSkill.setVisibility(skills.length() < 8 ? View.VISIBLE : View.GONE);

			JSONArray education;
			if (FunctionChoiceActivity.sellerProfile.has("education"))
				education = FunctionChoiceActivity.sellerProfile.getJSONArray("education");
			else
				education = new JSONArray();
			for (int i = 0; i < education.length(); i++)
			{
				try
				{
					// Five "|"-separated fields, shown on three lines as "f0 - f1", "f2 f3" and
					// "f4", the same layout onOKEdu uses.
					String [] tmpEd = education.getString(i).split("\\|");
					addEducation(tmpEd[0] + " - " + tmpEd[1] + "\n  " + tmpEd[2] + " " + tmpEd[3] + "\n  " + tmpEd[4]);
				}
				catch (JSONException jae)
				{
				}
			}
			View addEdu = findViewById(R.id.addEdu);
			// At most 3 education entries, matching onCancelEdu.
			addEdu.setVisibility(education.length() < 3 ? View.VISIBLE : View.GONE);

			JSONArray certificates;
			if (FunctionChoiceActivity.sellerProfile.has("certificates"))
				certificates = FunctionChoiceActivity.sellerProfile.getJSONArray("certificates");
			else
				certificates = new JSONArray();
			for (int i = 0; i < certificates.length(); i++)
			{
				try
				{
					String [] tmpC = certificates.getString(i).split("\\|");
					// Three fields shown as "f1 f0" and then "f2" on the next line, the same
					// layout onOKCert uses.
					addCertificate(tmpC[1] + " " + tmpC[0] + "\n  " + tmpC[2]);
				}
				catch (JSONException jae)
				{
				}
			}
			View addCert = findViewById(R.id.addCert);
			// At most 3 certificates, matching onCancelCert.
			addCert.setVisibility(certificates.length() < 3 ? View.VISIBLE : View.GONE);
			
			// The activity watches a text field only when the profile already holds its value, so
			// typing in such a field bumps lastmodified through afterTextChanged.
			if (FunctionChoiceActivity.sellerProfile.has("firstname"))
			{
				EditText firstnameText = findViewById(R.id.firstName);
				firstnameText.setText(FunctionChoiceActivity.sellerProfile.getString("firstname"));
				firstnameText.addTextChangedListener(this);
			}
			
			if (FunctionChoiceActivity.sellerProfile.has("lastname"))
			{
				EditText lastnameText = findViewById(R.id.lastName);
				lastnameText.setText(FunctionChoiceActivity.sellerProfile.getString("lastname"));
				lastnameText.addTextChangedListener(this);
			}

			// A missing flag means the primary profile.
			isSecondaryProfile = FunctionChoiceActivity.sellerProfile.has("issecondaryprofile") && FunctionChoiceActivity.sellerProfile.getBoolean("issecondaryprofile");

			EditText nicknameText = findViewById(R.id.displayName);
			ImageView profileImage = findViewById(R.id.profilePicture);
			String profileImageName;
			// Primary and secondary profiles keep nickname and picture under different preference
			// keys; the same choice is repeated in onActivityResult and the profile menu.
			if (isSecondaryProfile)
			{
				profileImageName = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImageAdd");
				nicknameText.setText(XMPPTransfer.getSharedPreferencesString_Cached("MyXmppNameAdd"));
			}
			else
			{
				profileImageName = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
				nicknameText.setText(XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
			}

			if ((profileImageName != null) && (profileImageName.length() > 0))
			{
				// The stored picture name is a file in the app's files directory; without one the
				// default user drawable is shown.
				String filePath = App.getContext().getFilesDir().getPath() + File.separator + profileImageName;
				profileImage.setImageURI(Uri.fromFile(new File(filePath)));
			}
			else
				profileImage.setImageResource(R.drawable.user_profile);


			if (FunctionChoiceActivity.sellerProfile.has("description"))
			{
				EditText descText = findViewById(R.id.description);
				descText.setText(FunctionChoiceActivity.sellerProfile.getString("description"));
				descText.addTextChangedListener(this);
			}

			if (FunctionChoiceActivity.sellerProfile.has("website"))
			{
				EditText webText = findViewById(R.id.website);
				webText.setText(FunctionChoiceActivity.sellerProfile.getString("website"));
				webText.addTextChangedListener(this);
			}
		}
		catch (Exception e)
		{
		}
     }

    void addLanguage(String text)
    {
		  // Each entry is a horizontal row: a TextView taking the spare width through weight 1,
		  // and a delete button at the end.
		  final LinearLayout ll = new LinearLayout(this);
		  ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		  ll.setGravity(Gravity.CENTER_VERTICAL);
		  
		  TextView tv = new TextView(this);
		  tv.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		  tv.setText("* " + text);
		  tv.setTextSize(16);
		  tv.setHorizontallyScrolling(false);
		  ll.addView(tv);

		  final LinearLayout languages = findViewById(R.id.languages);
		  ImageButton del = new ImageButton(this);
		  del.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		  del.setImageResource(R.drawable.close_media);
		  // The tag keeps the index at creation, but the click handler looks up the row's current
		  // index instead.
		  del.setTag(languages.getChildCount());
		  del.setOnClickListener(new View.OnClickListener()
		  {
	            public void onClick(View v)
	            {
	               // current position, earlier removals shift the entries
	               Integer tag = languages.indexOfChild(ll);
	               // The row's index also serves as the JSON array index below, so rows must be
	               // added in the same order as the array entries, as onCreate and the pickers do.
	               languages.removeView(languages.getChildAt(tag));
	               View addLang = findViewById(R.id.addLanguage);
				   // One removal always takes the list below its limit, so the add button is shown
				   // again.
				   addLang.setVisibility(View.VISIBLE);
				   try
				   {
					   JSONArray languages;
					   if (FunctionChoiceActivity.sellerProfile.has("languages"))
						   languages = FunctionChoiceActivity.sellerProfile.getJSONArray("languages");
					   else
						   languages = new JSONArray();
					   // JSONArray.remove(int) drops the element and shifts later ones down,
					   // matching the shift of the remaining rows.
					   languages.remove(tag);
					   FunctionChoiceActivity.sellerProfile.put("languages", languages);
					   long mills = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime; 
					   FunctionChoiceActivity.sellerProfile.put("lastmodified", mills);
				   }
				   catch (JSONException jae)
				   {
				   }
	            }
		   });
		   ll.addView(del);
		   languages.addView(ll);
    }

    void addOccupation(String text)
    {
		  // Same row and delete behaviour as addLanguage, for the occupation container and the
		  // "occupation" key.
		  final LinearLayout ll = new LinearLayout(this);
		  ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		  ll.setGravity(Gravity.CENTER_VERTICAL);
		  
		  TextView tv = new TextView(this);
		  tv.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		  tv.setText("* " + text);
		  tv.setTextSize(16);
		  tv.setHorizontallyScrolling(false);
		  ll.addView(tv);

		  final LinearLayout occupation = findViewById(R.id.occupation);
		  ImageButton del = new ImageButton(this);
		  del.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		  del.setImageResource(R.drawable.close_media);
		  del.setTag(occupation.getChildCount());
		  del.setOnClickListener(new View.OnClickListener()
		  {
	            public void onClick(View v)
	            {
	               // current position, earlier removals shift the entries
	               Integer tag = occupation.indexOfChild(ll);
	               occupation.removeView(occupation.getChildAt(tag));
	               View addOccu = findViewById(R.id.addOccu);
				   addOccu.setVisibility(View.VISIBLE);
				   try
				   {
					   JSONArray occupation;
					   if (FunctionChoiceActivity.sellerProfile.has("occupation"))
						   occupation = FunctionChoiceActivity.sellerProfile.getJSONArray("occupation");
					   else
						   occupation = new JSONArray();
					   // Removes the occupation at the same index as the removed row.
					   occupation.remove(tag);
					   FunctionChoiceActivity.sellerProfile.put("occupation", occupation);
					   long mills = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime; 
					   FunctionChoiceActivity.sellerProfile.put("lastmodified", mills);
				   }
				   catch (JSONException jae)
				   {
				   }
	            }
		   });
		   ll.addView(del);
		   occupation.addView(ll);
    }

    void addSkill(String text)
    {
		  // Same row and delete behaviour as addLanguage, for the skills container and the
		  // "skills" key.
		  final LinearLayout ll = new LinearLayout(this);
		  ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		  ll.setGravity(Gravity.CENTER_VERTICAL);
		  
		  TextView tv = new TextView(this);
		  tv.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		  tv.setText("* " + text);
		  tv.setTextSize(16);
		  tv.setHorizontallyScrolling(false);
		  ll.addView(tv);

		  final LinearLayout skills = findViewById(R.id.skills);
		  ImageButton del = new ImageButton(this);
		  del.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		  del.setImageResource(R.drawable.close_media);
		  del.setTag(skills.getChildCount());
		  del.setOnClickListener(new View.OnClickListener()
		  {
	            public void onClick(View v)
	            {
	               // current position, earlier removals shift the entries
	               Integer tag = skills.indexOfChild(ll);
	               skills.removeView(skills.getChildAt(tag));
	               View addSkill = findViewById(R.id.addSkill);
				   addSkill.setVisibility(View.VISIBLE);
				   try
				   {
					   JSONArray skills;
					   if (FunctionChoiceActivity.sellerProfile.has("skills"))
						   skills = FunctionChoiceActivity.sellerProfile.getJSONArray("skills");
					   else
						   skills = new JSONArray();
					   skills.remove(tag);
					   FunctionChoiceActivity.sellerProfile.put("skills", skills);
					   long mills = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime; 
					   FunctionChoiceActivity.sellerProfile.put("lastmodified", mills);
				   }
				   catch (JSONException jae)
				   {
				   }
	            }
		   });
		   ll.addView(del);
		   skills.addView(ll);
    }

    void addEducation(String text)
    {
		  // Same row and delete behaviour as addLanguage, for the education container and the
		  // "education" key.
		  final LinearLayout ll = new LinearLayout(this);
		  ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		  ll.setGravity(Gravity.CENTER_VERTICAL);
		  
		  TextView tv = new TextView(this);
		  tv.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		  tv.setText("* " + text);
		  tv.setTextSize(16);
		  tv.setHorizontallyScrolling(false);
		  ll.addView(tv);

		  final LinearLayout education = findViewById(R.id.education);
		  ImageButton del = new ImageButton(this);
		  del.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		  del.setImageResource(R.drawable.close_media);
		  del.setTag(education.getChildCount());
		  del.setOnClickListener(new View.OnClickListener()
		  {
	            public void onClick(View v)
	            {
	               // current position, earlier removals shift the entries
	               Integer tag = education.indexOfChild(ll);
	               education.removeView(education.getChildAt(tag));
	               View addEdu = findViewById(R.id.addEdu);
				   addEdu.setVisibility(View.VISIBLE);
				   try
				   {
					   JSONArray education;
					   if (FunctionChoiceActivity.sellerProfile.has("education"))
						   education = FunctionChoiceActivity.sellerProfile.getJSONArray("education");
					   else
						   education = new JSONArray();
					   education.remove(tag);
					   FunctionChoiceActivity.sellerProfile.put("education", education);
					   long mills = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime; 
					   FunctionChoiceActivity.sellerProfile.put("lastmodified", mills);
				   }
				   catch (JSONException jae)
				   {
				   }
	            }
		   });
		   ll.addView(del);
		   education.addView(ll);
    }

    void addCertificate(String text)
    {
		  // Same row and delete behaviour as addLanguage, for the certificates container and the
		  // "certificates" key.
		  final LinearLayout ll = new LinearLayout(this);
		  ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		  ll.setGravity(Gravity.CENTER_VERTICAL);
		  
		  TextView tv = new TextView(this);
		  tv.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		  tv.setText("* " + text);
		  tv.setTextSize(16);
		  tv.setHorizontallyScrolling(false);
		  ll.addView(tv);

		  final LinearLayout certificates = findViewById(R.id.certificates);
		  ImageButton del = new ImageButton(this);
		  del.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		  del.setImageResource(R.drawable.close_media);
		  del.setTag(certificates.getChildCount());
		  del.setOnClickListener(new View.OnClickListener()
		  {
	            public void onClick(View v)
	            {
	               // current position, earlier removals shift the entries
	               Integer tag = certificates.indexOfChild(ll);
	               certificates.removeView(certificates.getChildAt(tag));
	               View addCert = findViewById(R.id.addCert);
				   addCert.setVisibility(View.VISIBLE);
				   try
				   {
					   JSONArray certificates;
					   if (FunctionChoiceActivity.sellerProfile.has("certificates"))
						   certificates = FunctionChoiceActivity.sellerProfile.getJSONArray("certificates");
					   else
						   certificates = new JSONArray();
					   certificates.remove(tag);
					   FunctionChoiceActivity.sellerProfile.put("certificates", certificates);
					   long mills = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime; 
					   FunctionChoiceActivity.sellerProfile.put("lastmodified", mills);
				   }
				   catch (JSONException jae)
				   {
				   }
	            }
		   });
		   ll.addView(del);
		   certificates.addView(ll);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a stored phone number, the user is asked for one and this screen closes.
        // Otherwise the service list is reloaded each time the screen comes back, for example
        // after ServiceActivity.
        if (XMPPPhonenumber.ReadPhonenumber().equals("")) {
            XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
            finish();
        } else {
            updateServiceList();
            return;
        }
    }
    
    public void onAddService(View v)
    {
		// Request code 5722 has no case in onActivityResult, so the list is refreshed by onResume
		// when this screen returns.
		Intent mySIntent = new Intent(this, ServiceActivity.class);
        startActivityForResult(mySIntent, 5722);
    }
    
    public void updateServiceList()
    {
		// The network work runs on a named worker thread. Exceptions and non-200 statuses are
		// swallowed, so the rows on screen stay as they were.
		new Thread(new Runnable() {
			public void run() {
				try
				{
					String serviceListUrl = "https://www.seller-api.example/function45806/get_service.php?seller=" + App.XMPPGlobals.getMyXmppUserid();
					App.HttpsResponse httpsResponse = SendHttpsRequest(serviceListUrl, null, null);
					if (httpsResponse.statusCode == HttpURLConnection.HTTP_OK)
					{
						// The body is decoded as UTF-8 and trimmed before it is parsed as a JSON
						// array of service objects.
						final String res = new String(httpsResponse.retData, Charset.forName("UTF-8")).trim();
						final JSONArray services = new JSONArray(res);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final LinearLayout servs = findViewById(R.id.services);
								// Clears and rebuilds every row on the UI thread; an entry without
								// "title" or "id" throws inside the loop and is skipped.
								servs.removeAllViews();
								for (int s = 0; s < services.length(); s++)
								{
									try
									{
										final JSONObject service = services.getJSONObject(s);
										final String title = service.getString("title");
										final String id = service.getString("id");
										final LinearLayout ll = new LinearLayout(SellerActivity.this); 
										ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
										ll.setGravity(Gravity.CENTER_VERTICAL);
										ll.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												Intent mySIntent = new Intent(SellerActivity.this, ServiceActivity.class);
												// The whole service object travels as a JSON string
												// extra to ServiceActivity.
												mySIntent.putExtra("service", service.toString());										
												startActivityForResult(mySIntent, 5722);
											}
										});
										TextView tv = new TextView(SellerActivity.this);
										tv.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
										tv.setText("* " + title);
										tv.setTextSize(16);
										tv.setHorizontallyScrolling(false);
										ll.addView(tv);
										
									    ImageButton del = new ImageButton(SellerActivity.this);
									    del.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
									    del.setImageResource(R.drawable.close_media);
									    del.setTag(servs.getChildCount());
									    del.setOnClickListener(new View.OnClickListener()
									    {
								            public void onClick(View v)
								            {
								               // current position, earlier removals shift the entries
								               final Integer tag = servs.indexOfChild(ll);
												// Deletion asks for confirmation first; only OK
												// removes the row and calls del_service.
												AlertDialog ad = new AlertDialog.Builder(SellerActivity.this)
													.setTitle(R.string.deleteService)
													.setMessage(title)
													.setNegativeButton(android.R.string.no, null)
													.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
														public void onClick(DialogInterface arg0, int arg1) {
															// tag was taken when the delete button was pressed,
															// while the dialog was being built.
															servs.removeView(servs.getChildAt(tag));
															// The server call runs on its own thread and its
															// result is ignored, so the row stays removed
															// whatever the server answers.
															new Thread(new Runnable() {
												 				public void run() {
												 					try
												 					{
												 				    	String xmppURL = "https://www.seller-api.example/function45806/del_service.php?id=" + id;
												 				    	SendHttpsRequest(xmppURL, null, null);
												 					}
												 					catch (Exception e) {
												 					}
												 					
												 				}
												 			}, "del_service").start();
														}
													}).create();
												ad.show();
												App.fixDlgStyle(ad);
								            }
								       });
									    ll.addView(del);
										servs.addView(ll);
									}
									catch (Exception e2)
									{
									}
								}
							}
						});
					}
				}
				catch (Exception e)
				{	
				}
			}}, "updateServiceList").start();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1903, from MessSettingsActivity, is handled; it refreshes the profile
		// button text, nickname and picture from preferences.
		switch (requestCode)
		{
			case 1903:
				messSettRunning = false;
				
				EditText nicknameText = findViewById(R.id.displayName);
				ImageView profileImage = findViewById(R.id.profilePicture);
				((Button)findViewById(R.id.profileButton)).setText(isSecondaryProfile ? R.string.secondaryProfile : R.string.primaryProfile);
				String profileImageName;
				if (isSecondaryProfile)
				{
					profileImageName = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImageAdd");
					nicknameText.setText(XMPPTransfer.getSharedPreferencesString_Cached("MyXmppNameAdd"));
				}
				else
				{
					profileImageName = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
					nicknameText.setText(XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
				}

				if ((profileImageName != null) && (profileImageName.length() > 0))
				{
					String filePath = App.getContext().getFilesDir().getPath() + File.separator + profileImageName;
					profileImage.setImageURI(Uri.fromFile(new File(filePath)));
				}
				else
					profileImage.setImageResource(R.drawable.user_profile);
				break;
		}
    }
    
    public void onContinue0(View v) {
		// Returns from the second panel to the first without clearing anything.
		findViewById(R.id.part1).setVisibility(View.VISIBLE);
		findViewById(R.id.part2).setVisibility(View.GONE);
    }
    
    public void onContinue1(View v) {
		EditText description = findViewById(R.id.description);
		EditText fName = findViewById(R.id.firstName);
		EditText lName = findViewById(R.id.lastName);
		LinearLayout langs = findViewById(R.id.languages);
		// The first panel needs a description of at least 5 characters, both names and at least
		// one language row; otherwise the button does nothing.
		if ((description.getText().length() < 5) ||
			(fName.getText().length() == 0) ||
			(lName.getText().length() == 0) ||
			(langs.getChildCount() == 0))
			return;
		findViewById(R.id.part1).setVisibility(View.GONE);
		findViewById(R.id.part2).setVisibility(View.VISIBLE);
		findViewById(R.id.part3).setVisibility(View.GONE);
		((ScrollView)findViewById(R.id.scrollView)).fullScroll(View.FOCUS_UP);
        return;
    }

    public void onContinue2(View v) {
		LinearLayout occu = findViewById(R.id.occupation);
		LinearLayout skills = findViewById(R.id.skills);
		LinearLayout education = findViewById(R.id.education);
		// The second panel needs at least one occupation, skill and education row; certificates
		// are optional and default to an empty array below.
		if ((occu.getChildCount() == 0) ||
			(skills.getChildCount() == 0) ||
			(education.getChildCount() == 0))
			return;
		findViewById(R.id.part2).setVisibility(View.GONE);
		findViewById(R.id.part3).setVisibility(View.VISIBLE);

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());

        final String myUserJid = App.XMPPGlobals.getMyXmppUserid();
        try {
            // Each default is written only when its key is missing, so values already in the
            // profile are kept.
            FunctionChoiceActivity.sellerProfile.put("userid", myUserJid);
        	if (FunctionChoiceActivity.sellerProfile.has("isbuyer") == false)
        		FunctionChoiceActivity.sellerProfile.put("isbuyer", false);
        	if (FunctionChoiceActivity.sellerProfile.has("isseller") == false)
        		FunctionChoiceActivity.sellerProfile.put("isseller", false);
        	if (FunctionChoiceActivity.sellerProfile.has("isprimary") == false)
        		FunctionChoiceActivity.sellerProfile.put("isprimary", false);
        	if (FunctionChoiceActivity.sellerProfile.has("isside") == false)
        		FunctionChoiceActivity.sellerProfile.put("isside", false);
        	if (FunctionChoiceActivity.sellerProfile.has("ispersonal") == false)
        		FunctionChoiceActivity.sellerProfile.put("ispersonal", false);
        	if (FunctionChoiceActivity.sellerProfile.has("teamsize") == false)
        		FunctionChoiceActivity.sellerProfile.put("teamsize", 1);
        	if (FunctionChoiceActivity.sellerProfile.has("isproject") == false)
	    		FunctionChoiceActivity.sellerProfile.put("isproject", false);
        	if (FunctionChoiceActivity.sellerProfile.has("isspecific") == false)
	    		FunctionChoiceActivity.sellerProfile.put("isspecific", false);
        	if (FunctionChoiceActivity.sellerProfile.has("isexploring") == false)
	    		FunctionChoiceActivity.sellerProfile.put("isexploring", false);
        	if (FunctionChoiceActivity.sellerProfile.has("certificates") == false)
	    		FunctionChoiceActivity.sellerProfile.put("certificates", new JSONArray());
        	
			EditText fName = findViewById(R.id.firstName);
			// The current field texts overwrite the stored ones whether or not they were edited.
			FunctionChoiceActivity.sellerProfile.put("firstname", fName.getText());
			EditText lName = findViewById(R.id.lastName);
			FunctionChoiceActivity.sellerProfile.put("lastname", lName.getText());
			FunctionChoiceActivity.sellerProfile.put("issecondaryprofile", isSecondaryProfile);
			EditText descText = findViewById(R.id.description);
			FunctionChoiceActivity.sellerProfile.put("description", descText.getText());
			EditText webText = findViewById(R.id.website);
			FunctionChoiceActivity.sellerProfile.put("website", webText.getText());
        } catch (JSONException e) {
        }
		// The profile is saved locally before the upload thread starts, so it is kept even when
		// the upload is skipped or fails.
		preferences.edit().putString("sellerProfile", FunctionChoiceActivity.sellerProfile.toString()).apply();
        
		new Thread(new Runnable() {
			 public void run() {
                 // 0 when nothing has been uploaded yet, so the first save uploads whenever
                 // lastmodified is set.
                 long sellerUploadTime = preferences.getLong("sellerUploadTime", 0);
                 try
                 {
                     // upload only if changed since the last upload
                     if (sellerUploadTime < FunctionChoiceActivity.sellerProfile.getInt("lastmodified"))
                     {
                    	 // Counts upload attempts in FileTransferActivity's preferences before the
                    	 // request is sent.
                    	 FileTransferActivity.putSharedPreferencesLong("numberOfSPSaves", FileTransferActivity.getSharedPreferencesLong("numberOfSPSaves") + 1);
                    	 
                         // The profile JSON is the POST body, encoded as UTF-8.
                         SellerActivity.SendHttpsRequest("https://www.seller-api.example/function45806/put_seller.php", FunctionChoiceActivity.sellerProfile.toString().getBytes(StandardCharsets.UTF_8), null);
                         long mills = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime; 
                         // The upload time is stored whatever status was returned. A rejected
                         // upload is not repeated until lastmodified changes again.
                         preferences.edit().putLong("sellerUploadTime", mills).apply();
                     }
                 }
                 catch (Exception e)
                 {
                 }
			}}, "put_seller").start();
    }
    
    public void onDone(View v) {
		finish();
    }
    
	public void onAddLanguage(View v)
	{
		// Hides the add button, shows cancel and the language spinner and opens it after 100 ms;
		// the level spinner appears only after a language is picked.
		final Spinner langSpin = findViewById(R.id.language);
		final Spinner langLevelSpin = findViewById(R.id.level);
		final View addLang = findViewById(R.id.addLanguage);
		final View cancelLang = findViewById(R.id.cancelLanguage);
		addLang.setVisibility(View.GONE);
		cancelLang.setVisibility(View.VISIBLE);
		langSpin.setVisibility(View.VISIBLE);
		langLevelSpin.setVisibility(View.GONE);

		Handler handler = new Handler();
		Runnable r = new Runnable() {
			 public void run() 
			 {
				 langSpin.performClick();
			 }
		};
		handler.postDelayed(r, 100);
	}

	public void onCancelLanguage(View v)
	{
		final Spinner langSpin = findViewById(R.id.language);
		final Spinner langLevelSpin = findViewById(R.id.level);
		final View addLang = findViewById(R.id.addLanguage);
		final View cancelLang = findViewById(R.id.cancelLanguage);
		LinearLayout languages = findViewById(R.id.languages);
		// The add button returns only while fewer than 6 languages are listed.
		addLang.setVisibility(languages.getChildCount() < 6 ? View.VISIBLE : View.GONE);
		cancelLang.setVisibility(View.GONE);
		langSpin.setVisibility(View.GONE);
		langLevelSpin.setVisibility(View.GONE);
		// back at their prompts, so that the same pick again is a new selection
		langSpin.setSelection(0);
		langLevelSpin.setSelection(0);
	}

	public void onAddOccu(View v)
	{
		// Starts the two-step category pick; the subcategory spinner appears only after a top
		// category is chosen.
		final Spinner cat = findViewById(R.id.category);
		final Spinner subCat = findViewById(R.id.subcategory);
		final View addOcc = findViewById(R.id.addOccu);
		final View cancelOcc = findViewById(R.id.cancelOccu);
		addOcc.setVisibility(View.GONE);
		cancelOcc.setVisibility(View.VISIBLE);
		cat.setVisibility(View.VISIBLE);
		subCat.setVisibility(View.GONE);

		Handler handler = new Handler();
		Runnable r = new Runnable() {
			 public void run() 
			 {
				 cat.performClick();
			 }
		};
		handler.postDelayed(r, 100);
	}

	public void onCancelOccu(View v)
	{
		final Spinner cat = findViewById(R.id.category);
		final Spinner subCat = findViewById(R.id.subcategory);
		final View addOccu = findViewById(R.id.addOccu);
		final View cancelOcc = findViewById(R.id.cancelOccu);
		LinearLayout occu = findViewById(R.id.occupation);
		// The add button returns only while fewer than 8 occupations are listed.
		addOccu.setVisibility(occu.getChildCount() < 8 ? View.VISIBLE : View.GONE);
		cancelOcc.setVisibility(View.GONE);
		cat.setVisibility(View.GONE);
		subCat.setVisibility(View.GONE);
		// back at its prompt, so that the same category again is a new selection
		cat.setSelection(0);
	}

	public void onAddSkill(View v)
	{
		// Skills are typed into a text field with a level spinner and confirmed by OK, rather than
		// saved from a picker callback.
		final EditText skillName = findViewById(R.id.skillName);
		final Spinner skillLevel = findViewById(R.id.skillLevel);
		final View addSkill = findViewById(R.id.addSkill);
		final View cancelSkill = findViewById(R.id.cancelSkill);
		final View okSkill = findViewById(R.id.OKSkill);
		addSkill.setVisibility(View.GONE);
		cancelSkill.setVisibility(View.VISIBLE);
		okSkill.setVisibility(View.VISIBLE);
		skillName.setVisibility(View.VISIBLE);
		skillLevel.setVisibility(View.VISIBLE);
	}

	public void onCancelSkill(View v)
	{
		final EditText skillName = findViewById(R.id.skillName);
		final Spinner skillLevel = findViewById(R.id.skillLevel);
		final View addSkill = findViewById(R.id.addSkill);
		final View cancelSkill = findViewById(R.id.cancelSkill);
		final View okSkill = findViewById(R.id.OKSkill);
		LinearLayout skills = findViewById(R.id.skills);
		// The add button returns only while fewer than 8 skills are listed; the hidden name and
		// level keep their values.
		addSkill.setVisibility(skills.getChildCount() < 8 ? View.VISIBLE : View.GONE);
		cancelSkill.setVisibility(View.GONE);
		okSkill.setVisibility(View.GONE);
		skillName.setVisibility(View.GONE);
		skillLevel.setVisibility(View.GONE);
	}

	public void onOKSkill(View v)
	{
		EditText skillName = findViewById(R.id.skillName);
		Spinner skillLevel = findViewById(R.id.skillLevel);
		// Both a name and a level are needed. A missing level opens its list; a missing name just
		// returns.
		if ((skillName.getText().length() <= 0) || (skillLevel.getSelectedItemPosition() <= 0))
		{
			if (skillLevel.getSelectedItemPosition() <= 0)
				skillLevel.performClick();
			return;
		}
		try
		{
			JSONArray skills;
			if (FunctionChoiceActivity.sellerProfile.has("skills"))
				skills = FunctionChoiceActivity.sellerProfile.getJSONArray("skills");
			else
				skills = new JSONArray();
			// Stored as "<name>:<level>", for example "Welding:2" for the second level, which is
			// shown as "Welding" followed by the levelIntermediate text in parentheses.
			skills.put(skillName.getText() + ":" + skillLevel.getSelectedItemPosition());
			FunctionChoiceActivity.sellerProfile.put("skills", skills);
			long mills = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime; 
			FunctionChoiceActivity.sellerProfile.put("lastmodified", mills);
		}
		catch (JSONException jae)
		{
		}
		
		// The display text looks up skilllevelIds[level - 1], the same mapping onCreate uses when
		// it rebuilds the list.
		addSkill(skillName.getText() + " (" + getString(skilllevelIds[skillLevel.getSelectedItemPosition() - 1]) + ")");
		// Hides the entry controls; the typed name stays in the hidden field for the next add.
		onCancelSkill(v);
	}

	public void onAddEdu(View v)
	{
		// Shows all five education fields and the OK and cancel buttons, hiding the add button
		// meanwhile.
		EditText edu0 = findViewById(R.id.edu0);
		edu0.setVisibility(View.VISIBLE);
		EditText edu1 = findViewById(R.id.edu1);
		edu1.setVisibility(View.VISIBLE);
		EditText edu2 = findViewById(R.id.edu2);
		edu2.setVisibility(View.VISIBLE);
		EditText edu3 = findViewById(R.id.edu3);
		edu3.setVisibility(View.VISIBLE);
		EditText edu4 = findViewById(R.id.edu4);
		edu4.setVisibility(View.VISIBLE);
		final View addEdu = findViewById(R.id.addEdu);
		final View cancelEdu = findViewById(R.id.cancelEdu);
		final View okEdu = findViewById(R.id.OKEdu);
		addEdu.setVisibility(View.GONE);
		cancelEdu.setVisibility(View.VISIBLE);
		okEdu.setVisibility(View.VISIBLE);
	}

	public void onCancelEdu(View v)
	{
		EditText edu0 = findViewById(R.id.edu0);
		edu0.setVisibility(View.GONE);
		EditText edu1 = findViewById(R.id.edu1);
		edu1.setVisibility(View.GONE);
		EditText edu2 = findViewById(R.id.edu2);
		edu2.setVisibility(View.GONE);
		EditText edu3 = findViewById(R.id.edu3);
		edu3.setVisibility(View.GONE);
		EditText edu4 = findViewById(R.id.edu4);
		edu4.setVisibility(View.GONE);
		final View addEdu = findViewById(R.id.addEdu);
		final View cancelEdu = findViewById(R.id.cancelEdu);
		final View okEdu = findViewById(R.id.OKEdu);
		LinearLayout education = findViewById(R.id.education);
		// The add button returns only while fewer than 3 education entries are listed.
		addEdu.setVisibility(education.getChildCount() < 3 ? View.VISIBLE : View.GONE);
		cancelEdu.setVisibility(View.GONE);
		okEdu.setVisibility(View.GONE);
	}

	public void onOKEdu(View v)
	{
		EditText edu0 = findViewById(R.id.edu0);
		EditText edu1 = findViewById(R.id.edu1);
		EditText edu2 = findViewById(R.id.edu2);
		EditText edu3 = findViewById(R.id.edu3);
		EditText edu4 = findViewById(R.id.edu4);
		// All five fields are required; an empty one makes OK do nothing.
		if ((edu0.getText().length() <= 0) ||
			 (edu1.getText().length() <= 0) ||
			 (edu2.getText().length() <= 0) ||
			 (edu3.getText().length() <= 0) ||
			 (edu4.getText().length() <= 0))
			return;
		try
		{
			JSONArray education;
			if (FunctionChoiceActivity.sellerProfile.has("education"))
				education = FunctionChoiceActivity.sellerProfile.getJSONArray("education");
			else
				education = new JSONArray();
			// Joined with "|", which the shared filter keeps out of each field; fields A, B, C, D
			// and E give "A|B|C|D|E".
			education.put(edu0.getText() + "|" + edu1.getText() + "|" + edu2.getText() + "|" + edu3.getText() + "|" + edu4.getText());
			FunctionChoiceActivity.sellerProfile.put("education", education);
			long mills = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime; 
			FunctionChoiceActivity.sellerProfile.put("lastmodified", mills);
		}
		catch (JSONException jae)
		{
		}
		
		addEducation(edu0.getText() + " - " + edu1.getText() + "\n  " + edu2.getText() + " " + edu3.getText() + "\n  " + edu4.getText());
		// Hides the fields; their text is left in place.
		onCancelEdu(v);
	}

	public void onAddCert(View v)
	{
		// Shows the three certificate fields and the OK and cancel buttons, hiding the add button
		// meanwhile.
		EditText cert0 = findViewById(R.id.cert0);
		cert0.setVisibility(View.VISIBLE);
		EditText cert1 = findViewById(R.id.cert1);
		cert1.setVisibility(View.VISIBLE);
		EditText cert2 = findViewById(R.id.cert2);
		cert2.setVisibility(View.VISIBLE);
		final View addCert = findViewById(R.id.addCert);
		final View cancelCert = findViewById(R.id.cancelCert);
		final View okCert = findViewById(R.id.OKCert);
		addCert.setVisibility(View.GONE);
		cancelCert.setVisibility(View.VISIBLE);
		okCert.setVisibility(View.VISIBLE);
	}

	public void onCancelCert(View v)
	{
		EditText cert0 = findViewById(R.id.cert0);
		cert0.setVisibility(View.GONE);
		EditText cert1 = findViewById(R.id.cert1);
		cert1.setVisibility(View.GONE);
		EditText cert2 = findViewById(R.id.cert2);
		cert2.setVisibility(View.GONE);
		final View addCert = findViewById(R.id.addCert);
		final View cancelCert = findViewById(R.id.cancelCert);
		final View okCert = findViewById(R.id.OKCert);
		LinearLayout certificates = findViewById(R.id.certificates);
		// The add button returns only while fewer than 3 certificates are listed.
		addCert.setVisibility(certificates.getChildCount() < 3 ? View.VISIBLE : View.GONE);
		cancelCert.setVisibility(View.GONE);
		okCert.setVisibility(View.GONE);
	}

	public void onOKCert(View v)
	{
		EditText cert0 = findViewById(R.id.cert0);
		EditText cert1 = findViewById(R.id.cert1);
		EditText cert2 = findViewById(R.id.cert2);
		// All three fields are required; an empty one makes OK do nothing.
		if ((cert0.getText().length() <= 0) ||
			 (cert1.getText().length() <= 0) ||
			 (cert2.getText().length() <= 0))
			return;
		try
		{
			JSONArray certificate;
			if (FunctionChoiceActivity.sellerProfile.has("certificates"))
				certificate = FunctionChoiceActivity.sellerProfile.getJSONArray("certificates");
			else
				certificate = new JSONArray();
			// Stored as "c0|c1|c2" and shown as "c1 c0" with c2 on the next line.
			certificate.put(cert0.getText() + "|" + cert1.getText() + "|" + cert2.getText());
			FunctionChoiceActivity.sellerProfile.put("certificates", certificate);
			long mills = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime; 
			FunctionChoiceActivity.sellerProfile.put("lastmodified", mills);
		}
		catch (JSONException jae)
		{
		}
		
		addCertificate(cert1.getText() + " " + cert0.getText() + "\n  " + cert2.getText());
		onCancelCert(v);
	}

	public void onProfileChoice(View v)
	{
        IconContextMenu menu = new IconContextMenu(SellerActivity.this);
        // The ids 723420 to 723422 are the menuId values handled in onClick below.
        menu.addItem(getString(R.string.primaryProfile), R.drawable.omega_payment_request, 723420);
		String phonenumber2 = XMPPPhonenumber.ReadAdditionalPhonenumber();
		// The secondary profile is offered only when an additional phone number exists.
		if ((phonenumber2 != null) && (phonenumber2.length() > 0))
			menu.addItem(getString(R.string.secondaryProfile), R.drawable.omega_payment_send, 723421);
		menu.addItem(getString(R.string.editContact), R.drawable.omega_payment_send, 723422);
        menu.setOnClickListener(new IconContextMenuOnClickListener() {
        	
        	@Override
        	public void onDismiss()
        	{
        		messSettRunning = false;
        	}
        	
			@Override
			public void onClick(int menuId) {
				switch (menuId)
				{
	    			case 723422:
	    				// Ignores the edit entry while a settings screen started from here is
	    				// still pending.
	    				if (messSettRunning == true)
	    					return;
	    				messSettRunning = true;
	    				
	    				startActivityForResult(new Intent(SellerActivity.this, MessSettingsActivity.class), 1903);
	    				break;
					case 723420:
					case 723421:
						// Both profile choices share one branch; the id decides which preference
						// keys feed the nickname and picture.
						isSecondaryProfile = menuId == 723421;

						EditText nString = findViewById(R.id.displayName);
						ImageView profileImage = findViewById(R.id.profilePicture);
						((Button)findViewById(R.id.profileButton)).setText(isSecondaryProfile ? R.string.secondaryProfile : R.string.primaryProfile);
						String profileImageName;
						if (isSecondaryProfile)
						{
							profileImageName = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImageAdd");
							nString.setText(XMPPTransfer.getSharedPreferencesString_Cached("MyXmppNameAdd"));
						}
						else
						{
							profileImageName = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
							nString.setText(XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
						}
						
						if ((profileImageName != null) && (profileImageName.length() > 0))
						{
							String filePath = App.getContext().getFilesDir().getPath() + File.separator + profileImageName;
							profileImage.setImageURI(Uri.fromFile(new File(filePath)));
						}
						else
							profileImage.setImageResource(R.drawable.user_profile);
						break;
				}
			}
        });
        Dialog dlg;
        dlg = menu.createMenu(getString(R.string.profile), 0);
        dlg.show();
		App.fixDlgStyle(dlg);
	}

	public void onProfilePic(View v)
	{
		// Marks the settings screen as running so the profile menu's edit entry will not start it
		// again until the 1903 result arrives.
		messSettRunning = true;
		startActivityForResult(new Intent(SellerActivity.this, MessSettingsActivity.class), 1903);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int menuItem = item.getItemId();
		// The action bar's up arrow closes this screen.
		if (menuItem == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
    public boolean onTouch(View v, MotionEvent event) 
 	{
		 // Hide keyboard
		 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);	    	 
		 // Called for touches on the content view registered in onCreate; without a focused view
		 // there is no window to hide the keyboard from.
		 View current = getCurrentFocus();							
		 if (current != null)
			 imm.hideSoftInputFromWindow(current.getWindowToken(), 0);
		 // Returning false leaves the touch to be handled normally.
		 return false; 
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		
		// Any watched field edit marks the profile as changed, so the next onContinue2 uploads it.
		long mills = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime; 
		try {
			FunctionChoiceActivity.sellerProfile.put("lastmodified", mills);
		} catch (JSONException jae) {
		}
	}

	/**
	 * Only the finished edit matters, so the before and during callbacks stay empty.
	 */
	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
		
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		
	}
}
