/*
 * Shows one marketplace service that arrives as JSON in the "service" intent extra: its category
 * path, title, description, dollar price with a bitcoin estimate, seller photo, and a QR code for
 * the service's web page. A background thread downloads the listed images, videos and documents
 * into the app's files directory. It then installs ImageAdapter on the gallery and loads the
 * seller's profile into the seller views, reaching the UI only through runOnUiThread. The fields
 * images, videos and currentImg are shared by that thread, the adapter and the left/right buttons.
 * Click handlers open documents, share the QR image, buy the service through a payment server and
 * the wallet, message the seller, expand the seller description and report a problem.
 */
package com.misatix.android.get2coin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.goterl.lazysodium.SodiumAndroid;
import com.sun.jna.Memory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailsActivity extends AppCompatActivity {
    /**
     * Parsed from the intent extra in onCreate and read by the download thread and by every click
     * handler that needs the service id, title or price.
     */
    JSONObject service;
    /**
     * mSeller is the seller's user id; it is used for the photo lookup, the seller query, the chat
     * target and the notes sent to the seller. mCategory is a slash-separated category path.
     */
    String mCategory, mSeller, mTitle, mDescription;
    /**
     * Set by the download thread to the single object the seller query returns; it stays null when
     * the reply holds any other number of entries.
     */
    JSONObject seller;
    /**
     * Assigned only by the download thread, so it stays null until that thread reaches the
     * matching key, or for good if the service has none. The adapter and onImageRight count null
     * as an empty list.
     */
    JSONArray images;
    /**
     * Gallery order puts every video before every image, so video indexes run from 0 and image
     * indexes follow them.
     */
    JSONArray videos;
    /**
     * Gallery position that the left and right buttons step from; the scroll listener resets it to
     * the first visible item.
     */
    int currentImg = 0;
    /**
     * Filled at the end of onCreate and compressed to PNG by onServiceQR.
     */
    Bitmap qrImage;
    /**
     * Holds the second step of the report flow, so that the text watcher can reach that dialog's
     * positive button.
     */
    AlertDialog mDlg;

    /**
     * Maps each gallery position to a media file name: position p below videos.length() is video
     * p, otherwise image p minus videos.length(). With 2 videos and 3 images the count is 5 and
     * position 3 shows images[1].
     */
    public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.MyViewHolder> {
        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView mainImage;
            ImageView playOverlay;

            /**
             * Caches the picture and the play-icon views of one gallery_item row.
             */
            MyViewHolder(View view) {
                super(view);
                mainImage = view.findViewById(R.id.mainImage);
                playOverlay = view.findViewById(R.id.playOverlay);
            }
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The cast requires the root of gallery_item to be a RelativeLayout.
            RelativeLayout view = (RelativeLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gallery_item, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Same total as onImageRight uses for its upper bound, so the buttons and the list
            // agree on the last position.
            return (videos == null ? 0 : videos.length()) + (images == null ? 0 : images.length());
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // The play overlay marks only the video positions, using the same split as the file
            // lookup below.
            holder.playOverlay.setVisibility(videos != null && position < videos.length()? View.VISIBLE : View.GONE);
            // Forced on every bind so that each item fills the RecyclerView's width and the
            // gallery pages one item at a time.
            holder.itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            holder.itemView.requestLayout();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The position is read when the click happens, not when the row was bound,
                    // because a recycled holder can show another item by then.
                    int postition = holder.getBindingAdapterPosition();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    try {
                        // Same position-to-file mapping as in the bind code below.
                        String filename = videos != null && postition < videos.length() ?
                                videos.getString(postition) : images.getString(postition - (videos == null ? 0 : videos.length()));
                        // A name that resolves outside the files directory yields null, and the
                        // click then does nothing.
                        File file = mediaFile(filename);
                        if (file == null)
                            return;
                        // The authority is the package name plus ".fileprovider", so it has to
                        // match the provider the app declares.
                        Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The MIME type is guessed from the file name's extension.
                        intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(filename));
                        // Nothing starts when no installed app handles the intent, and any
                        // exception in this handler is swallowed.
                        if (intent.resolveActivityInfo(getPackageManager(), 0) != null)
                            startActivity(intent);
                    } catch (Exception ignored) {

                    }
                }});


            holder.mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Errors are swallowed, so one unreadable or missing file does not stop the other rows
            // from binding.
            try {
                String filename = videos != null && position < videos.length() ?
                        videos.getString(position) : images.getString(position - (videos == null ? 0 : videos.length()));
                File file = mediaFile(filename);
                if (file == null)
                    return;
                // Videos get a MINI_KIND thumbnail taken from the file. Images go through
                // App.decodeFile with 720 as its second argument.
                holder.mainImage.setImageBitmap(videos != null && position < videos.length() ?
                        ThumbnailUtils.createVideoThumbnail(file.getPath(),
                                MediaStore.Video.Thumbnails.MINI_KIND) : App.decodeFile(file.getPath(), 720));
            } catch (Exception ignored) {
            }
        }
    }

    private final static String TAG = ServiceDetailsActivity.class.getCanonicalName();

    /**
     * Resolves a server-supplied name under the app's files directory, or returns null when the
     * canonical path leaves it. For example, "../x" resolves above the directory and is refused,
     * while "pics/a.jpg" is accepted. getCanonicalPath can throw IOException, which callers
     * handle.
     */
    private static File mediaFile(String filename) throws IOException {
        File base = App.getContext().getFilesDir();
        File file = new File(base + "/" + filename);
        String basePath = base.getCanonicalPath();
        // The separator is appended so that a sibling directory whose name merely starts the same,
        // such as files2 next to files, does not pass the prefix test.
        if (!file.getCanonicalPath().startsWith(basePath + File.separator))
            return null;
        return file;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Counts how often this screen is opened, kept in shared preferences through
        // FileTransferActivity's helpers.
        long starts = FileTransferActivity.getSharedPreferencesLong("numberOfSDStarts");
        FileTransferActivity.putSharedPreferencesLong("numberOfSDStarts", starts + 1);

        setContentView(R.layout.service_details);
        // The up arrow is handled in onOptionsItemSelected, which finishes this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The whole setup runs in one try: an exception at any step ends onCreate quietly, leaving
        // later views empty, the download thread unstarted and qrImage null.
        try {
            service = new JSONObject(getIntent().getStringExtra("service"));
            // category, title, seller and description are required, and a missing one throws
            // JSONException here.
            mCategory = service.getString("category");
            mTitle = service.getString("title");
            mSeller = service.getString("seller");
            mDescription = service.getString("description");

            final InputStream in = getResources().openRawResource(R.raw.categories);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8 * 1024];
            int count = 0;
            while ((count = in.read(buffer)) != -1)
                baos.write(buffer, 0, count);
            new JSONObject(baos.toString("UTF-8"));
            baos.close();
            String catPath = "";
            String catList = "";
            // Builds a readable path by looking up each growing prefix. For "a/b/c" the keys are
            // "a", "a/b" and "a/b/c", and their names are joined with " / ".
            for (String cat : mCategory.split("/")) {
                catPath = catPath.length() == 0? cat : catPath + "/" + cat;
                String catName = FunctionChoiceActivity.catNames.get(catPath);
                if (catList.length() > 0)
                    catList += " / ";
                catList += catName;
            }

            TextView qc = findViewById(R.id.category);
            qc.setText(catList);
            TextView qst = findViewById(R.id.serviceTitle);
            qst.setText(mTitle);
            TextView qdesc = findViewById(R.id.description);
            qdesc.setText(mDescription);
            TextView price = findViewById(R.id.price);
            // Locale.US keeps the decimal point fixed. With a price of 50 and App.btcRate 25000
            // the text is "$ 50.00 (~₿ 0.00200000)".
            price.setText(String.format(Locale.US, "$ %.2f (~\u20BF %.8f)", service.getDouble("price"),
                    service.getDouble("price") / App.btcRate));
            Button dp = findViewById(R.id.directPurchase);
            // The direct purchase button appears only when fixprice exists and is true.
            dp.setVisibility(service.has("fixprice") && service.getBoolean("fixprice") ? View.VISIBLE : View.GONE);
            // seller profile
            final ImageView sc0 = findViewById(R.id.sellerProfile0);
            final ImageView sc = findViewById(R.id.sellerProfile);
            // A null or empty URI means no contact photo, so both seller views fall back to the
            // default drawable.
            Uri photo = XMPPTransfer.getContactImageURIbyUserid(mSeller);
            if (photo != null && !photo.equals(Uri.EMPTY)) {
                // If loading the URI throws, both views fall back to the default drawable as well.
                try {
                    sc0.setImageURI(photo);
                    sc0.setClipToOutline(true);
                    sc.setImageURI(photo);
                    sc.setClipToOutline(true);
                } catch (Exception e) {
                    sc0.setImageResource(R.drawable.user_profile);
                    sc.setImageResource(R.drawable.user_profile);
                }
            } else {
                sc0.setImageResource(R.drawable.user_profile);
                sc.setImageResource(R.drawable.user_profile);
            }


            // Named worker thread for all network and file work. It touches views only through
            // runOnUiThread, and its outer catch ends the whole run on the first exception.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (service.has("images")) {
                            // The field is set before the adapter exists, so the adapter sees the
                            // full list once it is installed.
                            images = service.getJSONArray("images");
                            for (int i = 0; i < images.length(); i++) {
                                String filename = images.getString(i);
                                File file = mediaFile(filename);
                                if (file == null)
                                    continue;
                                // Server names may contain subdirectories, so the parent path is
                                // created before the download writes into it.
                                if (!file.getParentFile().exists())
                                    file.getParentFile().mkdirs();
                                // A file already on disk is reused without any check; a download
                                // is complete before it takes that name.
                                if (!file.exists()) {
                                    boolean gotFile = false;
                                    boolean swapped = false;
                                    // The loop repeats until the status is 200, and credentials
                                    // are rebuilt on every pass, so an account swap after a 401
                                    // takes effect on the next attempt; another status passes
                                    // over the file. An exception from connect, read or write
                                    // leaves the loop and the whole thread through the outer
                                    // catch, so the later files, the gallery and the seller data
                                    // are skipped.
                                    while (!gotFile) {
                                        // The file name is appended to the media path as it is,
                                        // without URL encoding.
                                        URL url = new URL("https://www.get2clouds.com/function45806/media/" + filename);
                                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                        conn.setRequestMethod("GET");
                                        conn.setDoOutput(true);
                                        // An 8-second connect or read timeout throws, which ends
                                        // the thread through the outer catch.
                                        conn.setConnectTimeout(8000);
                                        conn.setReadTimeout(8000);
                                        // The user name and password are read on each pass, so the
                                        // values written by swapFunction45806ServerAccounts are
                                        // used on the retry.
                                        String basicAuth = App.FUNCTION45806_USERNAME + ":" + App.FUNCTION45806_PASSWORD;
                                        // Base64.DEFAULT ends its output with a newline, and trim
                                        // removes it before the value goes into the header.
                                        String authStringEnc = Base64.encodeToString(basicAuth.getBytes(), Base64.DEFAULT).trim();
                                        conn.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                        conn.connect();

                                        // The status comes first: only a 200 brings the file, a 401 swaps the account
                                        // once, and anything else passes over this file.
                                        int responseCode = conn.getResponseCode();
                                        if (responseCode == 200) {
                                            InputStream in = conn.getInputStream();
                                            // Written under a name of its own, so that a cut download never passes for the file.
                                            File partFile = new File(file.getPath() + ".part");
                                            FileOutputStream out = new FileOutputStream(partFile);
                                            final byte[] buffer = new byte[8 * 1024];
                                            int count = 0;
                                            while ((count = in.read(buffer)) != -1)
                                                out.write(buffer, 0, count);
                                            out.close();
                                            in.close();
                                            // The final name appears only after the stream is
                                            // written and closed, which is what lets an existing
                                            // file be reused without checks.
                                            partFile.renameTo(file);
                                            gotFile = true;
                                        }
                                        else if (responseCode == 401 && !swapped) {
                                            // auth data has to be changed
                                            App.swapFunction45806ServerAccounts(basicAuth);
                                            swapped = true;
                                        }
                                        else
                                            break;
                                        conn.disconnect();
                                    }
                                }
                            }
                        }
                        // Videos are fetched exactly as images are above, including the 401 retry
                        // and the .part rename.
                        if (service.has("videos")) {
                            videos = service.getJSONArray("videos");
                            for (int i = 0; i < videos.length(); i++) {
                                String filename = videos.getString(i);
                                File file = mediaFile(filename);
                                if (file == null)
                                    continue;
                                if (!file.getParentFile().exists())
                                    file.getParentFile().mkdirs();
                                if (!file.exists()) {
                                    boolean gotFile = false;
                                    boolean swapped = false;
                                    while (!gotFile) {
                                        URL url = new URL("https://www.get2clouds.com/function45806/media/" + filename);
                                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                        conn.setRequestMethod("GET");
                                        conn.setDoOutput(true);
                                        conn.setConnectTimeout(8000);
                                        conn.setReadTimeout(8000);
                                        String basicAuth = App.FUNCTION45806_USERNAME + ":" + App.FUNCTION45806_PASSWORD;
                                        String authStringEnc = Base64.encodeToString(basicAuth.getBytes(), Base64.DEFAULT).trim();
                                        conn.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                        conn.connect();

                                        // The status comes first: only a 200 brings the file, a 401 swaps the account
                                        // once, and anything else passes over this file.
                                        int responseCode = conn.getResponseCode();
                                        if (responseCode == 200) {
                                            InputStream in = conn.getInputStream();
                                            // Written under a name of its own, so that a cut download never passes for the file.
                                            File partFile = new File(file.getPath() + ".part");
                                            FileOutputStream out = new FileOutputStream(partFile);
                                            final byte[] buffer = new byte[8 * 1024];
                                            int count = 0;
                                            while ((count = in.read(buffer)) != -1)
                                                out.write(buffer, 0, count);
                                            out.close();
                                            in.close();
                                            partFile.renameTo(file);
                                            gotFile = true;
                                        }
                                        else if (responseCode == 401 && !swapped) {
                                            // auth data has to be changed
                                            App.swapFunction45806ServerAccounts(basicAuth);
                                            swapped = true;
                                        }
                                        else
                                            break;
                                        conn.disconnect();
                                    }
                                }
                            }
                        }
                        // Documents use the same download steps; each one then also gets a
                        // first-page preview.
                        if (service.has("documents")) {
                            JSONArray docs = service.getJSONArray("documents");
                            for (int i = 0; i < docs.length(); i++) {
                                String filename = docs.getString(i);
                                File file = mediaFile(filename);
                                if (file == null)
                                    continue;
                                if (!file.getParentFile().exists())
                                    file.getParentFile().mkdirs();
                                if (!file.exists()) {
                                    boolean gotFile = false;
                                    boolean swapped = false;
                                    while (!gotFile) {
                                        URL url = new URL("https://www.get2clouds.com/function45806/media/" + filename);
                                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                        conn.setRequestMethod("GET");
                                        conn.setDoOutput(true);
                                        conn.setConnectTimeout(8000);
                                        conn.setReadTimeout(8000);
                                        String basicAuth = App.FUNCTION45806_USERNAME + ":" + App.FUNCTION45806_PASSWORD;
                                        String authStringEnc = Base64.encodeToString(basicAuth.getBytes(), Base64.DEFAULT).trim();
                                        conn.setRequestProperty("Authorization", "Basic " + authStringEnc);
                                        conn.connect();

                                        // The status comes first: only a 200 brings the file, a 401 swaps the account
                                        // once, and anything else passes over this file.
                                        int responseCode = conn.getResponseCode();
                                        if (responseCode == 200) {
                                            InputStream in = conn.getInputStream();
                                            // Written under a name of its own, so that a cut download never passes for the file.
                                            File partFile = new File(file.getPath() + ".part");
                                            FileOutputStream out = new FileOutputStream(partFile);
                                            final byte[] buffer = new byte[8 * 1024];
                                            int count = 0;
                                            while ((count = in.read(buffer)) != -1)
                                                out.write(buffer, 0, count);
                                            out.close();
                                            in.close();
                                            partFile.renameTo(file);
                                            gotFile = true;
                                        }
                                        else if (responseCode == 401 && !swapped) {
                                            // auth data has to be changed
                                            App.swapFunction45806ServerAccounts(basicAuth);
                                            swapped = true;
                                        }
                                        else
                                            break;
                                        conn.disconnect();
                                    }
                                }
                                // There are two preview slots: index 0 goes to doc0 and every
                                // later index to doc1.
                                final ImageView doc_pic = findViewById(i == 0 ? R.id.doc0 : R.id.doc1);
                                // Rendering happens on the UI thread because the result is placed
                                // straight into an ImageView.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // With no clip rectangle and no transform, PdfRenderer
                                            // scales page 0 to fill the whole 400×300 bitmap. A
                                            // file that is not a PDF throws, and its slot keeps
                                            // its layout image.
                                            Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_4444);
                                            ParcelFileDescriptor fileDescriptor =
                                                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                            PdfRenderer renderer = new PdfRenderer(fileDescriptor);
                                            PdfRenderer.Page page = renderer.openPage(0);
                                            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                                            page.close();
                                            renderer.close();
                                            doc_pic.setImageBitmap(bmp);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                });
                            }
                        }

                        // Posted only after every download loop has finished, so the adapter binds
                        // files that are already on disk; the images and videos fields are final
                        // by then.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                RecyclerView recyclerView = findViewById(R.id.service_pic);

                                final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        // Each scroll state change stores the first visible
                                        // position, so the arrow buttons continue from where a
                                        // swipe left the gallery.
                                        currentImg = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                                    }
                                };
                                recyclerView.addOnScrollListener(scrollListener);
                                recyclerView.setHasFixedSize(true);

                                // specify an adapter
                                ImageAdapter adapter = new ImageAdapter();
                                recyclerView.setAdapter(adapter);
                            }
                        });

                        // The seller id goes into the query string without encoding, and the reply
                        // is expected to be a JSON array.
                        String url = "https://www.get2clouds.com/function45806/get_seller.php?seller=" + mSeller;
                        App.HttpsResponse resp = SellerActivity.SendHttpsRequest(url, null, null);
                        if (resp.statusCode == 200) {
                            String body = new String(resp.retData, Charset.forName("UTF-8")).trim();
                            JSONArray arr = new JSONArray(body);
                            // Anything other than exactly one match leaves the seller views
                            // unfilled.
                            seller = arr.length() == 1? arr.getJSONObject(0) : null;
                            if (seller != null)
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            TextView sn0 = findViewById(R.id.sellerName0);
                                            TextView sn = findViewById(R.id.sellerName);
                                            String sellerName = seller.getString("firstname") + " " + seller.getString("lastname");
                                            sn0.setText(sellerName);
                                            sn.setText(sellerName);
                                            // The rating comes from the service as "count:sum".
                                            // For "4:18" the average is 18/4 = 4.5 and the text
                                            // reads "4.5 (4)". A count of 0 gives rating 0, which
                                            // clears the text and hides both stars.
                                            String[] ratingAsString = service.getString("sellerrating").split(":");
                                            long ratingCount = Integer.parseInt(ratingAsString[0]);
                                            long ratingScore = Integer.parseInt(ratingAsString[1]);
                                            float rating = ratingCount == 0? 0 : (float) ratingScore / ratingCount;
                                            String counter = "";
                                            if (rating == 0)
                                                counter = "";
                                            else
                                                counter = String.format("%.1f (%d)", rating, ratingCount);
                                            ((TextView)findViewById(R.id.sellerRating0)).setText(counter);
                                            ((TextView)findViewById(R.id.sellerRating)).setText(counter);
                                            ImageView ratingStar = findViewById(R.id.ratingStar0);
                                            ratingStar.setVisibility(rating == 0 ? View.GONE : View.VISIBLE);
                                            ratingStar = findViewById(R.id.ratingStar);
                                            ratingStar.setVisibility(rating == 0 ? View.GONE : View.VISIBLE);
                                            // The raw languages resource maps codes to display
                                            // names. The read reuses the 8 KiB buffer captured
                                            // from onCreate's category read, which has finished by
                                            // the time this runnable runs.
                                            final InputStream in = getResources().openRawResource(R.raw.languages);
                                            final ByteArrayOutputStream langBytes = new ByteArrayOutputStream();
                                            int read;
                                            while ((read = in.read(buffer)) != -1)
                                                langBytes.write(buffer, 0, read);
                                            in.read(buffer);
                                            in.close();
                                            String buf = langBytes.toString();
                                            JSONObject languages = new JSONObject(buf);
                                            JSONArray langs = seller.getJSONArray("languages");
                                            String langsAsString = "";
                                            for (int i = 0; i < langs.length(); i++) {
                                                if (langsAsString.length() != 0)
                                                    langsAsString += ", ";
                                                // Each seller language is "code:…", and only the
                                                // text before the first colon is looked up. An entry
                                                // without a colon makes substring throw, which ends
                                                // the rest of this setup through the catch.
                                                langsAsString += languages.getString(langs.getString(i).substring(0, langs.getString(i).indexOf(':')));
                                            }
                                            TextView sl = findViewById(R.id.languages);
                                            sl.setText(langsAsString);
                                            String skillsAsString = "";
                                            if (seller.has("skills")) {
                                                JSONArray skills = seller.getJSONArray("skills");
                                                for (int i = 0; i < skills.length(); i++) {
                                                    if (skillsAsString.length() != 0)
                                                        skillsAsString += ", ";
                                                    // Only the text before the first colon of each skill
                                                    // is shown, and a missing colon throws in the same
                                                    // way.
                                                    skillsAsString += skills.getString(i).substring(0, skills.getString(i).indexOf(':'));
                                                }
                                            }
                                            TextView ss = findViewById(R.id.skills);
                                            ss.setText(skillsAsString);
                                            // get data
                                            TextView sa = findViewById(R.id.website);
                                            sa.setText(seller.getString("website"));
                                            // Web addresses in the website text become tappable
                                            // links.
                                            Linkify.addLinks(sa, Linkify.WEB_URLS);
                                            ss = findViewById(R.id.sellerDescription);
                                            ss.setText(seller.getString("description"));
                                            String educationText = "";
                                            if (seller.has("education")) {
                                                JSONArray edus = seller.getJSONArray("education");
                                                for (int i = 0; i < edus.length(); i++) {
                                                    // Each education entry has at least five
                                                    // pipe-separated parts: "A|B|C|D|E" is shown as "A -
                                                    // B", "C D", "E" on three lines. Fewer parts throw
                                                    // and stop the remaining fields.
                                                    String[] parts = edus.getString(i).split("\\|");
                                                    if (educationText.length() != 0)
                                                        educationText += ",\n";
                                                    educationText += parts[0] + " - " + parts[1] + "\n" + parts[2] + " " + parts[3] + "\n" + parts[4];
                                                }
                                            }
                                            sl = findViewById(R.id.education);
                                            sl.setText(educationText);
                                            String certificatesText = "";
                                            if (seller.has("certificates")) {
                                                JSONArray certs = seller.getJSONArray("certificates");
                                                for (int i = 0; i < certs.length(); i++) {
                                                    // Certificates need at least three parts: "A|B|C" is
                                                    // shown as "B A" and then "C" on the next line.
                                                    String[] parts = certs.getString(i).split("\\|");
                                                    if (certificatesText.length() != 0)
                                                        certificatesText += ",\n";
                                                    certificatesText += parts[1] + " " + parts[0] + "\n" + parts[2];
                                                }
                                            }
                                            sl = findViewById(R.id.certificates);
                                            sl.setText(certificatesText);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                });
                        }
                    } catch (Exception ignored) {
                        // Every failure in the worker ends up here and only leaves a log entry, so
                        // the screen keeps whatever had been filled in before.
                        Log.e(TAG, "!");
                    }
                }
            }, "download_service_image").start();

            QRCodeWriter barcodeWriter = new QRCodeWriter();
            // Encodes the service's public page address as a 512×512 QR matrix, the same link that
            // onServiceQR shares as text.
            BitMatrix bitMatrix = barcodeWriter.encode("https://get2clouds.com/service/" + service.getString("id"), BarcodeFormat.QR_CODE, 512, 512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // Copies the matrix pixel by pixel: set modules are black and all others white.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x,y) ? Color.BLACK: Color.WHITE);
                }
            }
            qrImage = bmp;
            final ImageView iv = findViewById(R.id.serviceQR);
            iv.setImageBitmap(bmp);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request is passed on to the superclass only when at least one result exists and
        // every permission was granted; otherwise the method returns at once.
        boolean bad = false;
        for (int g : grantResults)
            if (g != PackageManager.PERMISSION_GRANTED)
                bad = true;
        if (grantResults.length == 0 || bad)
            return;
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onImageLeft(View v) {
        // Does nothing at the first item; otherwise it moves currentImg back by one and scrolls
        // there.
        if (currentImg  <= 0)
            return;
        RecyclerView recyclerView = findViewById(R.id.service_pic);
        recyclerView.smoothScrollToPosition(--currentImg);
    }

    public void onImageRight(View v) {
        // Stops at the last item. With 5 items and currentImg 4, 4 + 1 >= 5 returns without
        // scrolling.
        if (currentImg + 1 >= (videos == null ? 0 : videos.length()) + (images == null ? 0 : images.length()))
            return;
        RecyclerView recyclerView = findViewById(R.id.service_pic);
        recyclerView.smoothScrollToPosition(++currentImg);
    }

    public void onServiceQR(View v) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        qrImage.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A fixed name in the files directory, overwritten on every share, so that FileProvider
        // can serve it.
        String sharedImageFileName = App.getContext().getFilesDir().getPath() + File.separator + "qr.png";
        try {
            png.writeTo(new FileOutputStream(sharedImageFileName));
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            // The wildcard type lets targets accept both the link text and the attached QR image.
            sharingIntent.setType("*/*");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://get2clouds.com/service/" + service.getString("id"));
            final Uri QRImageUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", new File(sharedImageFileName));
            sharingIntent.putExtra(Intent.EXTRA_STREAM, QRImageUri);
            sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            PackageManager pm = getPackageManager();
            if (sharingIntent.resolveActivityInfo(pm, 0) != null)
                startActivity(sharingIntent);
        } catch (Exception ignored) {
         }
    }

    /**
     * Opens document `which` when it exists and its name stays inside the files directory. As
     * with the gallery click, nothing opens when no app views it or another step fails.
     */
    public void onDoc(int which) {
        if (service.has("documents")) {
            try {
                JSONArray docs = service.getJSONArray("documents");
                // An index past the end of the list does nothing, and so does a service without
                // documents.
                if (docs.length() > which) {
                    String filename = docs.getString(which);
                    File file = mediaFile(filename);
                    if (file == null)
                        return;
                    // Open file
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The MIME type is guessed from the resolved file's name.
                    intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(file.getName()));
                    if (intent.resolveActivityInfo(getPackageManager(), 0) != null)
                        startActivity(intent);
                }
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Click handler for the first document preview.
     */
    public void onDoc0(View v) {
        onDoc(0);
    }

    /**
     * Click handler for the second document preview.
     */
    public void onDoc1(View v) {
        onDoc(1);
    }

    /**
     * Blocks a second confirmation dialog while one is open or a purchase thread is running. It is
     * set just before the dialog opens and cleared on cancel or when the worker finishes.
     */
    boolean purchaseRunning = false;
    public void onDirectPurchase(View v) {
        if (purchaseRunning)
            return;
        String title = "";
        // A wallet transaction that is still pending blocks a new purchase.
        if (App.wallet.pending_type > 0) {
            Toast.makeText(this, R.string.finishPending, Toast.LENGTH_SHORT).show();
            return;
        }

        // A user cannot pay for a service they offer themselves.
        if (mSeller.equals(App.XMPPGlobals.getMyXmppUserid())) {
            Toast.makeText(this, R.string.noPaymentSupport, Toast.LENGTH_SHORT).show();
            return;
        }
        SodiumAndroid NaCL = new SodiumAndroid();
        // libsodium hex-encodes the 32-byte public key into 64 characters plus a terminating zero,
        // which is why the string below uses only the first 64 bytes.
        byte[] pubkey_bin = new byte[64 + 1];
        NaCL.sodium_bin2hex(pubkey_bin, pubkey_bin.length, App.wallet.pubKey, 32);
        // build request
        String url = "https://omegadollar.com/coinage/pay.php?wallet=" + new String(pubkey_bin, 0, 64) + "&currency=0";

        long oAmount = 0; // 1e-12
        try {
            // The amount is in units of 1e-12 BTC: dollar price / btcRate × 1e12. A price of 50 at
            // a rate of 25000 gives 0.002 BTC, or 2,000,000,000 units. A missing price leaves 0.
            oAmount = (long) (service.getDouble("price") * 1000000000000.0f / App.btcRate);
        } catch (JSONException e) {
        }
        // Compared with the wallet's total for currency 0; an amount above it stops the purchase
        // with a toast.
        if (oAmount > App.wallet.getTotal(0)) {
            Toast.makeText(this, getString(R.string.notEnoughCredit), Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A copy: the set the preferences return must not be changed, or a changed set would not
        // be written.
        Set<String> orders = new HashSet<String>(prefs.getStringSet("serviceMoney", new HashSet<String>()));
        try {
            String serviceId = service.getString("id");
            // Each order record is the service id followed by Base64 of a 16-byte transaction id
            // and one coin. A record that matches the service means it was already bought: most
            // users only get a toast, while App.isLoyalTester users get the stored coin paid back.
            for (String oItem : orders)
                if (oItem.startsWith(serviceId)) {
                    if (!App.isLoyalTester()) {
                        Toast.makeText(this, getString(R.string.serviceOrdered), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final String transTitle = App.getContext().getString(R.string.moneyBack);
                    // The record is removed and saved before the refund runs, so the same order
                    // cannot be refunded twice from here.
                    orders.remove(oItem);
                    prefs.edit().putStringSet("serviceMoney", orders).apply();

                    final ArrayList<byte[]> newCoins = new ArrayList<>();
                    // The refund's coin list is the wallet's current coins plus the stored coin.
                    for (byte[] coin : App.wallet.coins)
                        newCoins.add(coin);
                    try {
                        // The service id is taken as exactly 32 characters, and the Base64 part
                        // starts right after it.
                        String cbin = oItem.substring(32);
                        byte[] dataStr64 = Base64.decode(cbin, Base64.DEFAULT);
                        final byte[] transactionId = Arrays.copyOfRange(dataStr64, 0, 16);
                        // The coin is the COINSIZE bytes that follow the 16-byte transaction id,
                        // matching the layout the purchase path saves.
                        final byte[] targetCoin = Arrays.copyOfRange(dataStr64, 16, Wallet.COINSIZE + 16);
                        newCoins.add(targetCoin);
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                DataAdapter.BotherMeNoteInfo bminfo = new DataAdapter.BotherMeNoteInfo();
                                bminfo.setId(0);
                                bminfo.setMsgGroup(mSeller);
                                // Starts a type-1 transaction in the seller's message group and
                                // tries to finish it only when the start succeeds. This runs on
                                // its own thread because the wallet calls may block.
                                if (App.wallet.transactionStarted(1, transactionId, targetCoin, newCoins, null, null, bminfo, transTitle, Wallet.getCoinCurrency(targetCoin)))
                                    App.wallet.tryFinishingTransaction(false);
                            }
                        };
                        (new Thread(r)).start();
                    } catch (Exception e) {
                    }
                    // The toast appears at once, before the background refund has completed.
                    Toast.makeText(this, transTitle, Toast.LENGTH_SHORT).show();
                    return;
                }
        } catch (JSONException e) {
        }

        // make user aware who he is paying to
        String seller = "";
        title = "";
        try {
            // The seller's full name and the title only feed the confirmation text; missing values
            // leave empty strings.
            seller = service.getString("sellerfullname");
            title = service.getString("title");
        } catch (JSONException e) {
        }

        purchaseRunning = true;
        final long finalOAmount = oAmount;
        final String finalName = title;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(seller + ": " + title + "\n" +
                String.format("%.8f \u20BF (~%.2f $)", 0.000000000001*oAmount, 0.000000000001*oAmount*App.btcRate));
        // Not cancelable, so the dialog closes only through its buttons, and each button path
        // clears purchaseRunning.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                purchaseRunning = false;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // purchase on an extra thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The amount is sent as 8 big-endian bytes, which
                        // App.wallet.dataPlusWallet4Coinage then extends.
                        ByteBuffer bb = ByteBuffer.allocate(8 /* long */);
                        bb.order(ByteOrder.BIG_ENDIAN);
                        bb.putLong(finalOAmount);
                        byte[] sendData = bb.array();
                        sendData = App.wallet.dataPlusWallet4Coinage(sendData);
                        try {
                            App.HttpsResponse resp = Wallet.SendCoinageHttpsRequest(url, sendData);
                            // A reply has to be longer than the 24-byte crypto_box nonce plus the
                            // 16-byte MAC. The rest is opened with the server's public key and the
                            // wallet's private key, and the plaintext is 16 bytes shorter than the
                            // ciphertext.
                            if (resp.statusCode == 200 && resp.retData.length > 24 + 16) {
                                byte[] nonce = Arrays.copyOf(resp.retData, 24);
                                byte[] ciphertext = Arrays.copyOfRange(resp.retData, 24, resp.retData.length);
                                byte[] out = new byte[ciphertext.length - 16];
                                int error = NaCL.crypto_box_open_easy(out, ciphertext, ciphertext.length, nonce,
                                        App.coinagePubkey, App.wallet.privKey);
                                if (error == 0) {
                                    // The plaintext holds a 16-byte coin address, the paid coin,
                                    // and then zero or more further coins. For a plaintext of 16 +
                                    // 3·COINSIZE bytes the loop adds the two coins that follow the
                                    // paid one.
                                    byte[] coinaddr = Arrays.copyOfRange(out, 0, 16);
                                    byte[] coin = Arrays.copyOfRange(out, 16, 16 + Wallet.COINSIZE);
                                    final String transTitle = "I ordered the service: " + finalName;
                                    ArrayList<byte[]> newCoins = new ArrayList();
                                    for (int i = 0; i < (out.length - 16 - Wallet.COINSIZE) / Wallet.COINSIZE; i++)
                                        newCoins.add(Arrays.copyOfRange(out, 16 + (i+1)*Wallet.COINSIZE, 16 + (i+2)*Wallet.COINSIZE));
                                    // save in order state
                                    orders.add(service.getString("id") + Base64.encodeToString(Arrays.copyOf(out, 16 + Wallet.COINSIZE), Base64.NO_WRAP).trim());
                                    prefs.edit().putStringSet("serviceMoney", orders).apply();
                                    // sent msgs to seller
                                    Calendar cal = Calendar.getInstance();
                                    // The note to the seller is valid from now for seven days, and
                                    // both times are shifted by App.mDiffNosServerTimeVsLocalTime
                                    // seconds.
                                    cal.add(Calendar.DAY_OF_YEAR, 7);
                                    long now = System.currentTimeMillis() + 1000L * App.mDiffNosServerTimeVsLocalTime;
                                    long timeout = cal.getTimeInMillis() + 1000L * App.mDiffNosServerTimeVsLocalTime;
                                    DataAdapter dataAdapter = new DataAdapter();
                                    DataAdapter.BotherMeNoteInfo bminfo = new DataAdapter.BotherMeNoteInfo(1048576,
                                            now, timeout, -1);
                                    // The note text packs the service id and title in the form
                                    // "id;d=title;b=1".
                                    bminfo.setText(service.getString("id") + ";d=" + service.getString("title") + ";b=1");
                                    bminfo.setMsgTo(mSeller);
                                    bminfo.setMsgGroup(mSeller);
                                    bminfo.setBugMeMode(2);
                                    bminfo.setSelfieCheck(false);
                                    bminfo.setSendState(4);
                                    dataAdapter.open(false);
                                    dataAdapter.createBotherMeNote(bminfo);
                                    dataAdapter.close();
                                    // register transaction now
                                    if (App.wallet.transactionStarted(2, coinaddr, null, newCoins, null, null, bminfo, transTitle, 0)) {
                                        new XMPPTransfer(true).SendGroupNote(bminfo, mSeller, null);
                                        // try to finish directly
                                        byte[] transactionId = new byte[16];
                                        Memory realLength = new Memory(8);
                                        Memory outputAddress = new Memory(8);

                                        // pay bought service
                                        NaCL.sodium_hex2bin(transactionId, 16,
                                                service.getString("id").getBytes(StandardCharsets.UTF_8), 32, null, realLength, outputAddress);
                                        // The settlement request is the 16-byte coin address
                                        // followed by the 16-byte transaction id.
                                        byte[] transaction = new byte[32];
                                        System.arraycopy(coinaddr, 0, transaction, 0, 16);
                                        System.arraycopy(transactionId, 0, transaction, 16, 16);
                                        transaction = App.wallet.dataPlusNextWallet4Coinage(transaction);
                                        try {
                                            resp = Wallet.SendCoinageHttpsRequest("https://omegadollar.com/coinage/transtrustserv.php?wallet=" + new String(pubkey_bin, 0, 64), transaction);
                                            // The decrypted reply needs at least 9 bytes: an
                                            // 8-byte server transaction id followed by one status
                                            // byte.
                                            if (resp.statusCode == 200 && resp.retData.length >= 8 + 1 + 24 + 16) {
                                                nonce = Arrays.copyOf(resp.retData, 24);
                                                ciphertext = Arrays.copyOfRange(resp.retData, 24, resp.retData.length);
                                                out = new byte[ciphertext.length - 16];
                                                error = NaCL.crypto_box_open_easy(out, ciphertext, ciphertext.length, nonce,
                                                        App.coinagePubkey, App.wallet.privKey);
                                                if (error == 0) {
                                                    ByteBuffer bb1 = ByteBuffer.allocate(Long.SIZE / 8);
                                                    bb1.order(ByteOrder.BIG_ENDIAN);
                                                    bb1.put(out, 0, Long.SIZE / 8);
                                                    bb1.rewind();
                                                    // The server id is read big-endian from the first 8
                                                    // bytes, and the status byte follows it.
                                                    long serverTransactionId = bb1.getLong();
                                                    int hasFinished = out[Long.SIZE / 8];
                                                    // A status of 2 or more settles the coins, 3 passes
                                                    // true to finishNextCoins, and the pending state is
                                                    // cleared and saved. A lower status leaves the
                                                    // transaction pending.
                                                    if (hasFinished >= 2) {
                                                        App.wallet.finishNextCoins(serverTransactionId, hasFinished == 3);
                                                        App.wallet.pending_type = 0;
                                                        App.wallet.savePending();
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            //abort
                                        }

                                        // Once the transaction is registered, the buyer is taken
                                        // to the chat with the seller even if this settlement
                                        // attempt failed.
                                        purchaseRunning = false;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent i = new Intent(ServiceDetailsActivity.this, ChatViewActivity.class);
                                                i.putExtra("EXTRA_CHAT_WITH", mSeller);
                                                startActivity(i);
                                            }
                                        });
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                        // Every path that does not return above ends here with a toast that the
                        // transaction is not possible.
                        purchaseRunning = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ServiceDetailsActivity.this, getString(R.string.transactionNotPossible), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).start();
            }
        });
        AlertDialog mDlg = builder.create();
        mDlg.show();
        // The dialog is shown first, then styled by App.fixDlgStyle.
        App.fixDlgStyle(mDlg);
    }

    /**
     * Stores a week-long note telling the seller of the user's interest in this service's title,
     * then opens the chat with the seller.
     */
    public void onContactMe(View v) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, 7);
        long now = System.currentTimeMillis() + 1000L * App.mDiffNosServerTimeVsLocalTime;
        long timeout = cal.getTimeInMillis() + 1000L * App.mDiffNosServerTimeVsLocalTime;
        // sent msgs to seller
        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(false);
        // Unlike the purchase note, no send state is set, so the note keeps the default that
        // BotherMeNoteInfo gives it.
        DataAdapter.BotherMeNoteInfo bminfo = new DataAdapter.BotherMeNoteInfo(0,
                now, timeout, -1);
        bminfo.setText(getString(R.string.serviceInterest) + " \"" + mTitle + "\".");
        bminfo.setMsgTo(mSeller);
        bminfo.setMsgGroup(mSeller);
        bminfo.setBugMeMode(2);
        bminfo.setSelfieCheck(false);
        dataAdapter.createBotherMeNote(bminfo);
        dataAdapter.close();
        Intent i = new Intent(this, ChatViewActivity.class);
        i.putExtra("EXTRA_CHAT_WITH", mSeller);
        startActivity(i);
    }

    /**
     * Toggles the seller description between a 48dp preview and its full height. Expanding also
     * shows the rest of the profile and scrolls it into view.
     */
    public void onReadMore(View v) {
        TextView tv = findViewById(R.id.sellerDescription);
        LinearLayout rest = findViewById(R.id.rest);
        Button btnReadMore = findViewById(R.id.moreButton);
        if (tv.getLayoutParams().height == LinearLayout.LayoutParams.WRAP_CONTENT) {
            btnReadMore.setText(R.string.readMore);
            int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                    getResources().getDisplayMetrics());
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
            rest.setVisibility(View.GONE);
        } else {
            btnReadMore.setText(R.string.readLess);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rest.setVisibility(View.VISIBLE);
            final ScrollView scroller = findViewById(R.id.scrollView);
            // Posted so the scroll runs after the new layout has been measured and the last
            // child's bottom is current.
            scroller.post(new Runnable() {
                public void run() {
                    View lastChild = scroller.getChildAt(scroller.getChildCount() - 1);
                    int bottom = lastChild.getBottom() + scroller.getPaddingBottom();
                    int sy = scroller.getScrollY();
                    int sh = scroller.getHeight();
                    // Scrolls just far enough to reveal the bottom: with a bottom of 2000, scrollY
                    // 500 and height 1200, delta is 300.
                    int delta = bottom - (sy + sh);
                    scroller.scrollBy(0, delta);
                }
            });
        }
    }

    /**
     * Sends "id:choice:userid[:text]" with the choice counted from 1, so the first reason is sent
     * as 1. Callers strip colons from the text so that these fields stay split. The toast shows OK
     * for status 200 and Cancel otherwise.
     */
    public void reportIt(String desc) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String myXmppUserid = App.XMPPGlobals.getMyXmppUserid();
                    String report = service.getString("id") + ":" + (reason + 1) + ":" + myXmppUserid;
                    if (desc != null)
                        report += ":" + desc;
                    App.HttpsResponse resp = SellerActivity.SendHttpsRequest("https://www.get2clouds.com/function45806/report_problem.php", report.getBytes(StandardCharsets.UTF_8), null);
                    final int responseCode = resp.statusCode;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ServiceDetailsActivity.this, getString(responseCode == 200 ? android.R.string.ok : android.R.string.cancel), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                }
            }
        }, "report_problem")).start();
    }

    /**
     * The chosen report reason; it is kept across dialogs and pre-selects the same item the next
     * time.
     */
    int  reason = 0;
    public void onReportProblem(View v) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reportProblem);
        try {builder.setTitle(getString(R.string.reportProblem) + ":\n" + service.getString("title")); }
        catch (JSONException e) {}
        CharSequence[] reasons;
        String myNumber = XMPPPhonenumber.ReadPhonenumber();
        // For three specific phone numbers the list gets a third entry, which is reported without
        // a description.
        if (myNumber.equals("00490000000001") || myNumber.equals("00490000000002") || myNumber.equals("55500000003"))
            reasons = new CharSequence[]{getString(R.string.notWorking), getString(R.string.illegal),
                  "BLOCK THIS SERVICE"};
        else
            reasons = new CharSequence[]{getString(R.string.notWorking), getString(R.string.illegal)};
        // Selecting an item only records it; the report is sent from the positive button.
        builder.setSingleChoiceItems(reasons, reason, new DialogInterface.OnClickListener() {
            /**
             * This method will be invoked when an item in the dialog is clicked.
             *
             * @param dialog The dialog that received the click.
             * @param which  The position of the item that was clicked
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reason = which;
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The first two reasons need a description, so the same builder is given a
                // message, a text field and a new positive button, and a second dialog is built
                // from it.
                if (reason < 2) {
                    builder.setMessage(getString(R.string.describeIssue));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    // 20dp side margins, converted with the system display density.
                    lp.setMargins((int) (20 * Resources.getSystem().getDisplayMetrics().density),
                            0, (int) (20 * Resources.getSystem().getDisplayMetrics().density), 0);
                    final EditText input = new EditText(ServiceDetailsActivity.this);
                    // The description is limited to 255 characters. The text watcher shows the OK
                    // button only from 30 characters on, and it starts hidden once the dialog is
                    // shown.
                    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(255)});
                    input.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)  { }
                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)  { }
                        @Override
                        public void afterTextChanged(Editable editable) {
                            mDlg.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(editable.length() >= 30? View.VISIBLE : View.GONE);
                        }
                    });
                    input.setLayoutParams(lp);
                    RelativeLayout frame = new RelativeLayout(ServiceDetailsActivity.this);
                    frame.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                    ));
                    frame.addView(input);
                    builder.setView(frame);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Colons are removed because reportIt uses them as field separators.
                            reportIt(input.getText().toString().replaceAll(":", ""));
                        }
                    });
                    mDlg = builder.create();
                    mDlg.show();
                    // Hidden after show() because the button exists only once the dialog has been
                    // created and shown.
                    mDlg.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                    App.fixDlgStyle(mDlg);
                } else
                    reportIt(null);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {

            }
        });

        AlertDialog adlg = builder.create();
        adlg.show();
        App.fixDlgStyle(adlg);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) item closes this screen; every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
