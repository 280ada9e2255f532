/*
 * Lists services fetched from a web endpoint, lets the user narrow them by a two-level category
 * and by search words, and opens a details screen for a tapped row. onSearch fetches a JSON array
 * on a worker thread and stores it in services on the UI thread. ServiceAdapter reads that same
 * array for its count and for every row, so setting the adapter on the list again is how the list
 * is refreshed. Each row shows the first image, or a thumbnail of the first video, from the app's
 * files directory, downloading it on its own thread when the file is absent. The category spinners
 * only change selectedCat and, once userAction is set, empty the list; the next onSearch call
 * applies the new filter.
 */
package com.misatix.android.get2coin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindServiceActivity extends AppCompatActivity
{
    private final static String TAG = FindServiceActivity.class.getCanonicalName();
    /**
     * Current search result, one JSON object per row; null means an empty list. The adapter, the
     * row binder and the click handler all index into it by list position.
     */
    private JSONArray services;
    private ListView mListView;
    /**
     * Stays false until the first search has finished or been skipped, so the selection callbacks
     * the spinners fire while the screen is first laid out do not wipe the first result.
     */
    private boolean userAction;
    /**
     * Category key sent as the cat parameter: null for all categories, else a top-level key or a
     * subcategory key. It is written by the spinner listeners and read by the search thread.
     */
    String selectedCat;

    /**
     * Compares canonical paths, so names with ".." or links are resolved before the check. The
     * base gets a trailing separator so that a sibling such as files2 does not pass as a child of
     * files. A path that cannot be resolved counts as outside.
     */
    private static boolean isInsideDir(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The String items held by ArrayAdapter are never used; both the row count and the row
     * contents come from the enclosing activity's services array.
     */
    public class ServiceAdapter extends ArrayAdapter<String> {
        public ServiceAdapter(Context context, int resource)
        {
            super(context, resource);
        }

        @Override
        public int getCount() {
            // Because the count is read live, replacing services and setting the adapter on the
            // list again is enough to redraw it.
            return services == null ? 0 : services.length();
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.servicerow, parent, false);
            }
            bindView(position, convertView);
            return convertView;
        }

        /**
         * Fills one row from services[position]. It picks the media, the seller picture and
         * rating, the category path, the title and the price, in that order.
         */
        private void bindView(final int position, View convertView)
        {
            final ImageView servicePicture = convertView.findViewById(R.id.servicePicture);
            TextView category = convertView.findViewById(R.id.category);
            ImageView profilePicture = convertView.findViewById(R.id.profilePicture);
            TextView sellerName = convertView.findViewById(R.id.sellerName);
            TextView sellerRating = convertView.findViewById(R.id.sellerRating);
            ImageView ratingStar = convertView.findViewById(R.id.ratingStar);
            TextView title = convertView.findViewById(R.id.title);
            TextView price = convertView.findViewById(R.id.price);
            // Rows are recycled through convertView, so the previous row's picture is cleared
            // before this row's picture is loaded or downloaded. The tag names the media the row
            // shows now; a download finished for another row leaves it alone.
            servicePicture.setImageBitmap(null);
            servicePicture.setTag(null);

            JSONObject service;
            try {
                service = services.getJSONObject(position);

                servicePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                servicePicture.setClipToOutline(true);
                JSONArray images;
                // Images take precedence: videos are looked at only when there is no images key or
                // the images array is empty.
                if (service.has("images") && (images = service.getJSONArray("images")).length() > 0) {
                    final String imageName = images.getString(0);
                    final File outputFile = new File(App.getContext().getFilesDir() + "/" + imageName);
                    // The name comes from the server, so a name that resolves outside the files
                    // directory is logged and the row keeps no picture.
                    if (!isInsideDir(App.getContext().getFilesDir(), outputFile)) {
                        Log.w(TAG, "Ignoring media name " + imageName);
                    }
                    else if (outputFile.exists()) {
                        servicePicture.setImageURI(Uri.fromFile(outputFile));
                    }
                    else {
                        // The tag is set before the thread starts, so the completion check can
                        // tell whether the row still shows this media when the download ends.
                        servicePicture.setTag(imageName);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean ok = false;
                                boolean swapped = false;
                                try
                                {
                                    // Retry the download; on 401 switch to the other server account
                                    while(!ok) {
                                        String urlStr = "https://www.media-host.example/function45806/media/" + imageName;
                                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
                                        urlConnection.setRequestMethod("GET");
                                        urlConnection.setDoOutput(true);
                                        urlConnection.setConnectTimeout(8000);
                                        urlConnection.setReadTimeout(8000);
                                        // The credentials are rebuilt from the App fields on every
                                        // pass, so after an account swap the next request carries
                                        // the other account.
                                        final String Authorization = App.FUNCTION45806_USERNAME + ":" + App.FUNCTION45806_PASSWORD;
                                        urlConnection.setRequestProperty("Authorization", "Basic " +
                                                Base64.encodeToString(Authorization.getBytes(), Base64.DEFAULT).trim());
                                        urlConnection.connect();
                                        // The status comes first: only a 200 brings the file, a 401 swaps the account once,
                                        // and anything else ends the download.
                                        int responseCode = urlConnection.getResponseCode();
                                        if (responseCode == 200) {
                                            InputStream inputStream = urlConnection.getInputStream();

                                            // Written under a name of its own, so that a cut download never passes for the file.
                                            File partFile = new File(outputFile.getPath() + ".part");
                                            FileOutputStream fileOutputStream = new FileOutputStream(partFile);
                                            int bytesRead = -1;
                                            byte[] buffer = new byte[8192];
                                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                                fileOutputStream.write(buffer, 0, bytesRead);
                                            }

                                            fileOutputStream.close();
                                            inputStream.close();
                                            // The real name appears only after the stream is fully
                                            // written and closed. Until then the exists check
                                            // above fails and a later bind starts a new download.
                                            partFile.renameTo(outputFile);
                                            ok = true;
                                        }
                                        else if (responseCode == 401 && !swapped) {
                                            // The loop then repeats once with the other account. A
                                            // second 401 falls to the exception branch, so at most
                                            // two requests are made.
                                            App.swapFunction45806ServerAccounts(Authorization);
                                            swapped = true;
                                        }
                                        else {
                                            throw new IOException("media " + imageName + ": " + responseCode);
                                        }

                                        urlConnection.disconnect();

                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            // If the row has since been recycled for other media,
                                            // its tag differs and the finished file is only kept
                                            // on disk for later binds.
                                            if (imageName.equals(servicePicture.getTag()))
                                                servicePicture.setImageURI(Uri.fromFile(outputFile));
                                        }
                                    });
                                }
                                catch (Exception e) {
                                    // Any failure, including a second 401 or a timeout after 8000
                                    // ms, leaves the picture blank. The next bind of that row
                                    // tries again because no file was written under the real name.
                                    Log.w(TAG, "Media " + imageName + " not loaded", e);
                                }
                            }
                        }).start();
                    }
                }
                else if (service.has("videos")) {
                    JSONArray videos = service.getJSONArray("videos");
                    if (videos.length() > 0) {
                        final String videoName = videos.getString(0);
                        final File outputFile = new File(App.getContext().getFilesDir() + "/" + videoName);
                        if (!isInsideDir(App.getContext().getFilesDir(), outputFile)) {
                            Log.w(TAG, "Ignoring media name " + videoName);
                        }
                        else if (outputFile.exists()) {
                            // The thumbnail is built synchronously on the UI thread each time the
                            // row is bound.
                            Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(outputFile.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                            servicePicture.setImageBitmap(bmThumbnail);
                        }
                        else {
                            servicePicture.setTag(videoName);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean ok = false;
                                    boolean swapped = false;
                                    try
                                    {
                                        // Retry the download; on 401 switch to the other server account
                                        while(!ok) {
                                            String urlStr = "https://www.media-host.example/function45806/media/" + videoName;
                                            HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
                                            urlConnection.setRequestMethod("GET");
                                            urlConnection.setDoOutput(true);
                                            urlConnection.setConnectTimeout(8000);
                                            urlConnection.setReadTimeout(8000);
                                            final String Authorization = App.FUNCTION45806_USERNAME + ":" + App.FUNCTION45806_PASSWORD;
                                            urlConnection.setRequestProperty("Authorization", "Basic " +
                                                    Base64.encodeToString(Authorization.getBytes(), Base64.DEFAULT).trim());
                                            urlConnection.connect();
                                            // The status comes first: only a 200 brings the file, a 401 swaps the account once,
                                            // and anything else ends the download.
                                            int responseCode = urlConnection.getResponseCode();
                                            if (responseCode == 200) {
                                                InputStream inputStream = urlConnection.getInputStream();

                                                // Written under a name of its own, so that a cut download never passes for the file.
                                                File partFile = new File(outputFile.getPath() + ".part");
                                                FileOutputStream fileOutputStream = new FileOutputStream(partFile);
                                                int bytesRead = -1;
                                                byte[] buffer = new byte[8192];
                                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                                    fileOutputStream.write(buffer, 0, bytesRead);
                                                }

                                                fileOutputStream.close();
                                                inputStream.close();
                                                partFile.renameTo(outputFile);
                                                ok = true;
                                            }
                                            else if (responseCode == 401 && !swapped) {
                                                App.swapFunction45806ServerAccounts(Authorization);
                                                swapped = true;
                                            }
                                            else {
                                                throw new IOException("media " + videoName + ": " + responseCode);
                                            }

                                            urlConnection.disconnect();

                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override public void run() {
                                                // The thumbnail is created before the tag check, so
                                                // it is decoded even when the row no longer shows
                                                // this video.
                                                Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(outputFile.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                                                if (videoName.equals(servicePicture.getTag()))
                                                    servicePicture.setImageBitmap(bmThumbnail);
                                            }
                                        });
                                    }
                                    catch (Exception e) {
                                        Log.w(TAG, "Media " + videoName + " not loaded", e);
                                    }
                                }
                            }).start();
                        }
                    }
                }

                // The seller picture comes from the contact store. A null or empty URI, or a
                // failure while setting it, falls back to the bundled default picture.
                Uri profileImageURI = XMPPTransfer.getContactImageURIbyUserid (service.getString("seller"));
                if (profileImageURI == null || profileImageURI.equals(Uri.EMPTY)) {
                    profilePicture.setImageResource(R.drawable.user_profile);
                }
                else {
                    try {
                        profilePicture.setImageURI(profileImageURI);
                    }
                    catch (Exception Ex) {
                        profilePicture.setImageResource(R.drawable.user_profile);
                    }
                }
                profilePicture.setClipToOutline(true);

                // Without a sellerfullname the rating stays zero votes, so the rating text is
                // empty and the star is hidden.
                String[] rating = {"0", "0"};
                if (service.has("sellerfullname")) {
                    sellerName.setText(service.getString("sellerfullname"));
                    // The rating is stored as "count:sum". For example "4:18" gives count 4, sum
                    // 18 and an average of 4.5.
                    rating = service.getString("sellerrating").split(":");
                }
                else {
                    sellerName.setText("???");
                }
                // Following that example, 18 / 4f = 4.5, shown as "4.5 (4)". A count of zero skips
                // the division and keeps the average at 0.
                long voteCount = Integer.parseInt (rating[0]);
                long voteSumme = Integer.parseInt (rating[1]);
                float aggrRating = 0;
                if (voteCount != 0) {
                    aggrRating = voteSumme / (float)voteCount;
                }
                // An average of exactly 0 is treated as no rating: the text is emptied and the
                // star removed.
                sellerRating.setText(aggrRating == 0 ? "" : String.format ("%.1f (%d)", aggrRating, voteCount));
                ratingStar.setVisibility(aggrRating == 0 ? View.GONE : View.VISIBLE);

                // The category is a slash path, and each prefix is looked up separately. For "a/b"
                // the keys "a" and "a/b" are looked up and their names joined with " / ".
                String theCat = service.getString("category");
                String[] splits = theCat.split("/");
                theCat = "";
                String catKey = "";
                for (String cat : splits) {
                    if (catKey.length() == 0) {
                        catKey += cat;
                    }
                    else {
                        catKey += "/" + cat;
                    }
                    String catValue = FunctionChoiceActivity.catNames.get(catKey);
                    if (theCat.length() > 0) {
                        theCat += " / ";
                    }
                    theCat += catValue;
                }
                category.setText(theCat);
                title.setText(service.getString("title"));
                // Locale.US fixes the decimal point. For example, a price of 50 with btcRate 25000
                // shows "$ 50.00 (~₿ 0.00200000)".
                price.setText(String.format(Locale.US, "$ %.2f (~₿ %.8f)", service.getDouble("price"), service.getDouble("price") / App.btcRate));
            } catch (JSONException e) {
                Log.e(TAG, "!!");
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_service);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Starts with no category filter; the first search below runs before any spinner selection
        // applies.
        selectedCat = null;
        Spinner categorySpinner = findViewById(R.id.category);
        List<String> categoryList = new ArrayList<String>();
        // Entry 0 means all categories, so spinner position p maps to categories.children[p - 1].
        categoryList.add (getString(R.string.all));
        if (FunctionChoiceActivity.categories != null) {
            for (Category category : FunctionChoiceActivity.categories.children) {
                categoryList.add(category.val);
            }
        }
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoryList);
        categoryAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                Spinner categorySpinner = findViewById(R.id.subcategory);
                // The subcategory spinner is shown only when a top-level category is chosen.
                // Choosing entry 0 hides it and clears selectedCat.
                categorySpinner.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                selectedCat = null;
                if (position > 0) {
                    // The top-level key is the filter until a subcategory is picked; the
                    // subcategory spinner is refilled with that category's children plus an all
                    // entry.
                    selectedCat = FunctionChoiceActivity.categories.children.get(position-1).key;
                    List<String> categoryList = new ArrayList<String>();
                    categoryList.add(getString(R.string.all));
                    for (Category category : FunctionChoiceActivity.categories.children.get(position-1).children) {
                        categoryList.add(category.val);
                    }
                    categorySpinner.setAdapter (new ArrayAdapter<String>(FindServiceActivity.this, android.R.layout.simple_spinner_item, categoryList));
                    categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> subParent, View subView, int subPosition, long subId)
                        {
                            // As above, subPosition 0 keeps the top-level key, and subPosition n
                            // picks child n - 1 of the chosen category.
                            if (subPosition > 0) {
                                selectedCat = FunctionChoiceActivity.categories.children.get(position-1).children.get(subPosition-1).key;
                            }
                            else {
                                selectedCat = FunctionChoiceActivity.categories.children.get(position-1).key;
                            }
                            // Clears the list only after the first search is done. The result is
                            // not fetched again here; the list stays empty until onSearch runs.
                            if (userAction) {
                                services = null;
                            }
                            // Setting the same adapter again makes the list reread getCount and
                            // redraw its rows.
                            ServiceAdapter adapter = (ServiceAdapter)getListView().getAdapter();
                            getListView().setAdapter(adapter);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
                // Same rule for the top-level spinner: the shown result is dropped once userAction
                // is set, and the adapter is set again so the list redraws.
                if (userAction) {
                    services = null;
                }
                ServiceAdapter adapter = (ServiceAdapter)getListView().getAdapter();
                getListView().setAdapter(adapter);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The adapter must be attached before onSearch, because the search callback casts the
        // list's adapter to ServiceAdapter.
        getListView().setAdapter(new ServiceAdapter(this, R.layout.servicerow));

        onSearch(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the superclass runs; the result of the details screen opened with request code 5721
        // is not handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the query from the stored phone number, the optional seller extra, selectedCat and
     * the search box, and fetches it on a worker thread. The result is applied on the UI thread.
     * The View parameter is not used.
     */
    public void onSearch(View v)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                    try {
                    String phoneNr = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
                    // With no stored phone number no request is made; the flag is still set so
                    // that later spinner changes clear the list.
                    if (phoneNr.isEmpty()) {
                        userAction = true;
                        return;
                    }
                    String urlStr = "https://www.media-host.example/function45806/get_service.php?phonenumber=" + phoneNr;
                    // When the activity was started with a seller extra, the results are
                    // restricted to that seller.
                    String seller = getIntent().getStringExtra("seller");
                    if (seller != null) {
                        urlStr += "&seller=" + seller;
                    }
                    if (selectedCat != null) {
                        urlStr += "&cat=" + selectedCat;
                    }
                    final EditText searchTerms = findViewById(R.id.searchTerms);
                    if (searchTerms.getText().length() > 0) {
                        // Spaces become commas before encoding. For example "logo design" is sent
                        // as search=logo%2Cdesign.
                        urlStr += "&search=" + URLEncoder.encode(searchTerms.getText().toString().replace(" ", ","), "UTF-8");
                    }
                    final App.HttpsResponse response = SellerActivity.SendHttpsRequest(urlStr, null, null);
                    // Any status other than 200 changes nothing: the list stays as it was and
                    // userAction is not touched.
                    if (response.statusCode == 200) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String jsonUnicodeStr = new String(response.retData, Charset.forName("UTF-8"));
                                    jsonUnicodeStr = jsonUnicodeStr.trim();
                                    // The array is replaced on the UI thread, the same thread on
                                    // which the adapter reads it.
                                    services = new JSONArray(jsonUnicodeStr);
                                    String text = (services == null ? "0" : services.length()) + " services";
                                    // When more than 50 entries arrive, entry 50 is a marker
                                    // holding the total count. It is removed so that only 50 rows
                                    // show. For example, 51 entries whose last is {"count":120}
                                    // give the message "50/120 services".
                                    if (services.length() > 50) {
                                        text = "50/" + ((JSONObject) services.get(50)).getInt("count") + " services";
                                        services.remove(50);
                                    }
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(searchTerms.getWindowToken(), 0);
                                    Toast toast = Toast.makeText(FindServiceActivity.this, text, Toast.LENGTH_SHORT);
                                    toast.show();
                                    ServiceAdapter adapter = (ServiceAdapter) getListView().getAdapter();
                                    getListView().setAdapter(adapter);
                                    // From here on, spinner changes empty the list.
                                    userAction = true;
                                } catch (Exception e) {
                                    userAction = true;
                                    Log.e(TAG, e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Failures while building the query or sending the request are logged, and the
                    // flag is still set.
                    userAction = true;
                    Log.e (TAG, e.getLocalizedMessage());
                }
            }
        }).start();
    }

    /**
     * Opens the details screen for services[position], passing the row's JSON as a string. It
     * first makes sure the seller is in the contact store with a name.
     */
    public void onListItemClick(ListView parent, View v,
                                int position, long id) {
        try {
            final JSONObject service = services.getJSONObject(position);
            final String seller = service.getString("seller");
            final String contactName = XMPPTransfer.getStringFromContactDBbyUserid (seller, 2);
            final String sellerfullname = service.has("sellerfullname") ? service.getString("sellerfullname") : null;
            String contactFullName = XMPPTransfer.getStringFromContactDBbyUserid (seller, 3);
            // When the stored contact has no full name, the contact is synced off the UI thread
            // first, and the details screen opens only after that sync.
            if (contactFullName == null || contactFullName.length() == 0) {
                new Thread(new Runnable() {
                    @Override public void run() {
                        XMPPTransfer.SyncContactViaUserID (seller, false);
                        // A missing contact name (field 2) is filled with the seller's full name
                        // from the service, which may be null when the service lacks it.
                        if (contactName == null || contactName.length() == 0) {
                            XMPPTransfer.updateXMPPContactInDBbyUserid(seller, sellerfullname, 2);
                        }
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                Intent intent = new Intent(FindServiceActivity.this, ServiceDetailsActivity.class);
                                intent.putExtra("service", service.toString());
                                // Started for a result, but onActivityResult only calls the
                                // superclass.
                                startActivityForResult(intent, 5721);
                            }
                        });
                    }
                }).start();
            }
            else {
                if (contactName == null || contactName.length() == 0) {
                    XMPPTransfer.updateXMPPContactInDBbyUserid(seller, sellerfullname, 2);
                }
                Intent intent = new Intent(this, ServiceDetailsActivity.class);
                intent.putExtra("service", service.toString());
                startActivityForResult(intent, 5721);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Looks up the list once and caches it, so the click listener is attached only on the first
     * call.
     */
    protected ListView getListView() {
        if (mListView == null) {
            mListView = findViewById(R.id.list);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    onListItemClick((ListView) parent, v, position, id);
                }
            });
        }
        return mListView;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar's up button just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
