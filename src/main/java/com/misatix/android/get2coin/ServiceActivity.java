/*
 * Runs a three-step form for creating or editing one service offer held as a JSON object. The
 * offer comes in through the "service" intent extra, onCreate fills the fields, and the part1,
 * part2 and part3 layouts are shown one at a time through onContinue1 and onContinue2. Media slots
 * hold three images, one video and two PDFs. Each stored file is written to the app's files
 * directory under a name built from FileTransferActivity.md5 of its bytes plus an extension, then
 * uploaded on a background thread. The shared field source must be set by a slot's click handler
 * before a menu or picker opens, because onActivityResult reads it to choose which slot field to
 * fill. onContinue3 joins everything into the JSON and sends it, closing the screen on success.
 */
package com.misatix.android.get2coin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTouchListener only so that touches on the content layout hide the soft keyboard
 * (see onTouch).
 */
public class ServiceActivity extends AppCompatActivity implements View.OnTouchListener {
    private static final String TAG = ServiceActivity.class.getCanonicalName();

    /**
     * Offer record being edited. onCreate parses it from the "service" extra and onContinue3
     * overwrites its fields before sending. If parsing throws, it stays null, and onContinue3 then
     * builds a new object with a fresh id.
     */
    JSONObject service;
    /**
     * Category path whose segments are separated by '/'. It holds a subcategory's full key once
     * one is picked and is null while none is chosen; onContinue1 refuses to advance while it is
     * null. Example: a stored "home/garden" preselects the top-level key "home" and the
     * subcategory key "home/garden".
     */
    String selectedCat;

    /**
     * File names of the media slots, relative to the app's files directory; null marks an empty
     * slot. Delete actions reset a slot to null without moving the later slots left, and
     * onContinue3 sends only the non-null names.
     */
    private String image0;
    private String image1;
    private String image2;
    private String video0;
    private String doc0;
    private String doc1;
    /**
     * Slot view that the current pick, capture or delete acts on. The onImageN, onVideo0 and
     * onDocN handlers set it, and onActivityResult compares it by identity with each slot view to
     * decide which field to fill.
     */
    ImageView source;

    /**
     * previous holds the search-tag text from before the latest edit. editRunning is true while
     * the watcher rewrites the field itself, so that rewrite neither overwrites previous nor
     * triggers a second rejection.
     */
    String previous;
    boolean editRunning;
    /**
     * Stays false until the category spinner's first onItemSelected call. That first call keeps
     * the stored subcategory, and every later call clears it.
     */
    boolean userChosen = false;

    /**
     * Request code for the PDF picker, shared by both document slots. onDoc also uses it as the
     * menu item id for "replace".
     */
    final int PICK_DOC = 909023;

    /**
     * Fills the form from the service JSON, then builds the category spinner. Any exception inside
     * the try stops the filling at that point without notice; causes include a missing required
     * key (title, description, price, category) or a PDF that fails to render. The spinner setup
     * after the try still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Touches on the background of the content layout reach onTouch, which hides the keyboard.
        LinearLayout content = findViewById(R.id.content);
        content.setOnTouchListener(this);

        try {
            EditText et = findViewById(R.id.searchTags);
            // Commas and more than five words are rejected by restoring the previous text
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // previous is captured only for edits that come from outside the watcher, not
                    // for its own restore.
                    if (!editRunning)
                        previous = s.toString();
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Example: "a b c d e f" splits into six parts and is reverted. "a  b", with a
                    // double space, splits into three parts because the empty piece counts.
                    String[] parts = s.toString().split(" ");
                    if (!editRunning) {
                        if (s.toString().contains(",") || parts.length > 5) {
                            // The clear and append below fire this watcher again, and editRunning
                            // makes those nested calls do nothing.
                            editRunning = true;
                            s.clear();
                            s.append(previous);
                            editRunning = false;
                        }
                    }
                }
            });
            // Parsed after the search-tag watcher is attached, so the later setText on searchTags
            // passes through that watcher as well.
            service = new JSONObject(getIntent().getStringExtra("service"));
            et = findViewById(R.id.serviceTitle);
            // Every title change stamps lastmodified, including the setText just below. The stamp
            // is in seconds, shifted by App.mDiffNosServerTimeVsLocalTime.
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Integer division drops the milliseconds: for example 5,999 ms becomes 5 s,
                    // and the offset is then added.
                    long lastmodified = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                    try {
                        service.put("lastmodified", lastmodified);
                    } catch (JSONException ignored) { }
                }
            });
            et.setText(service.getString("title"));
            et = findViewById(R.id.description);
            et.setText(service.getString("description"));
            et = findViewById(R.id.searchTags);
            // Tags are stored comma-separated and shown space-separated, and onContinue3 converts
            // them back. Example: "a,b" shows as "a b".
            et.setText(service.has("searchtags") ? service.getString("searchtags").replace(",", " ") : "");
            et = findViewById(R.id.price);
            et.setText(service.getString("price"));
            Switch sw = findViewById(R.id.fixedPrice);
            // fixprice is optional, and a missing key leaves the switch off.
            sw.setChecked(service.has("fixprice") && service.getBoolean("fixprice"));
            selectedCat = service.getString("category");
            // Each media array is optional. A missing array becomes empty, so its slot fields stay
            // null; extra entries beyond the slot count are ignored.
            JSONArray array = service.has("images") ? service.getJSONArray("images") : new JSONArray();
            image0 = array.length() > 0 ? array.getString(0) : null;
            image1 = array.length() > 1 ? array.getString(1) : null;
            image2 = array.length() > 2 ? array.getString(2) : null;
            array = service.has("videos") ? service.getJSONArray("videos") : new JSONArray();
            video0 = array.length() > 0 ? array.getString(0) : null;
            array = service.has("documents") ? service.getJSONArray("documents") : new JSONArray();
            doc0 = array.length() > 0 ? array.getString(0) : null;
            doc1 = array.length() > 1 ? array.getString(1) : null;

            // A filled slot shows its stored file at full opacity. An empty slot shows a
            // placeholder at 0.6 alpha, which is the same look the delete actions restore.
            ImageView iv = findViewById(R.id.image0);
            if (image0 != null) {
                iv.setImageURI(Uri.fromFile(new File(App.getContext().getFilesDir() + "/" + image0)));
                iv.setAlpha(1.0f);
            } else {
                iv.setImageResource(R.drawable.imageedit);
                iv.setAlpha(0.6f);
            }
            iv = findViewById(R.id.image1);
            if (image1 != null) {
                iv.setImageURI(Uri.fromFile(new File(App.getContext().getFilesDir() + "/" + image1)));
                iv.setAlpha(1.0f);
            } else {
                iv.setImageResource(R.drawable.imageedit);
                iv.setAlpha(0.6f);
            }
            iv = findViewById(R.id.image2);
            if (image2 != null) {
                iv.setImageURI(Uri.fromFile(new File(App.getContext().getFilesDir() + "/" + image2)));
                iv.setAlpha(1.0f);
            } else {
                iv.setImageResource(R.drawable.imageedit);
                iv.setAlpha(0.6f);
            }
            iv = findViewById(R.id.video0);
            if (video0 != null) {
                // The preview is a thumbnail taken from the stored video file itself.
                iv.setImageBitmap(ThumbnailUtils.createVideoThumbnail(App.getContext().getFilesDir() + "/" + video0, MediaStore.Images.Thumbnails.MINI_KIND));
                iv.setAlpha(1.0f);
            } else {
                iv.setImageResource(R.drawable.file_mov);
                iv.setAlpha(0.6f);
            }
            iv = findViewById(R.id.doc0);
            if (doc0 != null) {
                // The first page of the PDF is drawn into a fixed 400x300 bitmap. With null clip
                // and transform, the renderer scales the page to fill the whole bitmap.
                Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_4444);
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(App.getContext().getFilesDir() + "/" + doc0), ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer renderer = new PdfRenderer(fd);
                // Render the page, consider resizing to fit available space.
                PdfRenderer.Page page = renderer.openPage(0);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                renderer.close();
                iv.setImageBitmap(bitmap);
                iv.setAlpha(1.0f);
            } else {
                iv.setImageResource(R.drawable.file_pdf);
                iv.setAlpha(0.6f);
            }
            iv = findViewById(R.id.doc1);
            if (doc1 != null) {
                // Same first-page preview as the first document slot.
                Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_4444);
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(App.getContext().getFilesDir() + "/" + doc1), ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer renderer = new PdfRenderer(fd);
                // Render the page, consider resizing to fit available space.
                PdfRenderer.Page page = renderer.openPage(0);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                renderer.close();
                iv.setImageBitmap(bitmap);
                iv.setAlpha(1.0f);
            } else {
                iv.setImageResource(R.drawable.file_pdf);
                iv.setAlpha(0.6f);
            }
        } catch (Exception ignored) {
        }
        // Entry 0 is the "select" prompt, so the top-level category at children index i sits at
        // spinner position i+1. selected records the position whose key equals the first path
        // segment and stays 0 when nothing matches.
        String[] parts = selectedCat != null ? selectedCat.split("/") : null;
        final Spinner spinner = findViewById(R.id.category);
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.selectCategory));
        int selected = 0;
        // When the static category tree is null, the spinner holds only the prompt.
        if (FunctionChoiceActivity.categories != null) {
            for (Category cat : FunctionChoiceActivity.categories.children) {
                if (parts != null && parts.length > 0 && parts[0].equals(cat.key)) {
                    selected = list.size();
                }
                list.add(cat.val);
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, final View view, final int pos, long row) {
                // subCat rebuilds the first two path segments to preselect the matching
                // subcategory; for example "a/b/c" gives "a/b". A one-segment path gives null.
                final String[] partsCat = selectedCat != null ? selectedCat.split("/") : null;
                String subCat = partsCat != null && partsCat.length > 1 ? partsCat[0] + "/" + partsCat[1] : null;
                // Only the first call keeps the loaded category. A later pick, even of the same
                // entry, clears both so the subcategory starts at its prompt.
                if (userChosen) {
                    selectedCat = null;
                    subCat = null;
                }
                userChosen = true;
                if (pos > 0) {
                    // pos - 1 maps the spinner position back to the children index, skipping the
                    // prompt entry.
                    final Category category = FunctionChoiceActivity.categories.children.get(pos - 1);
                    List<String> list = new ArrayList<>();
                    list.add(getString(R.string.selectCategory));
                    int selected = 0;
                    // Same prompt-first layout as the top-level list, so subcategory position p
                    // maps to children index p - 1.
                    for (Category cat : category.children) {
                        if (subCat != null && subCat.equals(cat.key)) {
                            selected = list.size();
                        }
                        list.add(cat.val);
                    }
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(ServiceActivity.this, android.R.layout.simple_spinner_item, list);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    final Spinner subCategory = findViewById(R.id.subcategory);
                    subCategory.setVisibility(View.VISIBLE);
                    subCategory.setAdapter(dataAdapter);
                    subCategory.setSelection(selected);
                    // Picking a subcategory sets selectedCat to its full key. Returning to the
                    // prompt sets selectedCat to null, which blocks onContinue1.
                    subCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> arg0, final View view, final int pos, long row) {
                            if (pos > 0) {
                                Category subcategory = category.children.get(pos - 1);
                                selectedCat = subcategory.key;
                            } else {
                                selectedCat = null;
                            }
                        }
                        public void onNothingSelected(AdapterView<?> arg0) {
                            subCategory.setSelection(0);
                        }
                    });
                    // With no subcategory chosen yet, the subcategory dropdown opens by itself
                    // after a 100 ms delay.
                    if (selectedCat == null) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                subCategory.performClick();
                            }
                        }, 100);
                    }
                } else {
                    // The prompt entry hides the subcategory row and clears the selection.
                    Spinner subCategory = findViewById(R.id.subcategory);
                    subCategory.setVisibility(View.GONE);
                    selectedCat = null;
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
                spinner.setSelection(0);
            }
        });
    }

    /**
     * Moves from step 1 to step 2 only with a non-empty title and a chosen subcategory. Otherwise
     * nothing happens and no message is shown.
     */
    public void onContinue1(View view) {
        EditText et = findViewById(R.id.serviceTitle);
        if (et.getText().length() != 0 && selectedCat != null) {
            LinearLayout part1 = findViewById(R.id.part1);
            part1.setVisibility(View.GONE);
            LinearLayout part2 = findViewById(R.id.part2);
            part2.setVisibility(View.VISIBLE);
            LinearLayout part3 = findViewById(R.id.part3);
            part3.setVisibility(View.GONE);
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    /**
     * Moves from step 2 to step 3 only with a non-empty description and a price that parses above
     * zero.
     */
    public void onContinue2(View view) {
        EditText et = findViewById(R.id.description);
        EditText price = findViewById(R.id.price);
        double dPrice = 0;
        try {
            dPrice = Double.parseDouble(price.getText().toString());
        } catch (Exception ignored) { }
        // A price that fails to parse leaves dPrice at 0. So "abc", "0" and "-5" all block the
        // step, while "12.5" passes.
        if (et.getText().length() != 0 && !(dPrice <= 0)) {
            LinearLayout part1 = findViewById(R.id.part1);
            part1.setVisibility(View.GONE);
            LinearLayout part2 = findViewById(R.id.part2);
            part2.setVisibility(View.GONE);
            LinearLayout part3 = findViewById(R.id.part3);
            part3.setVisibility(View.VISIBLE);
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    /**
     * Used when shouldShowRequestPermissionRationale returns false. OK opens this app's details
     * page in system settings, and Cancel just closes the dialog.
     */
    public void openSystemSettings(final int requestCode) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.allowInSystemSettings);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dlg.setNegativeButton(android.R.string.cancel, null);
        dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                // This is only called with 78946123. No case in onActivityResult handles that
                // code, so the return goes to the superclass.
                startActivityForResult(intent, requestCode);
            }
        });
        AlertDialog alertDialog = dlg.create();
        alertDialog.show();
        App.fixDlgStyle(alertDialog);
    }

    /**
     * Uploads on a background thread named "upload_service_media". The status code is not read
     * and any exception is dropped, so the local file and slot stay set whatever the outcome.
     */
    void handleNewFile(final ByteArrayOutputStream os, final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // fileName goes into the query string as built by the caller: the md5 helper
                    // output plus an extension.
                    SellerActivity.SendHttpsRequest("https://www.media-server.example/function45806/service_media.php?name=" + fileName, null, os);
                } catch (Exception ignored) {
                }
            }
        }, "upload_service_media").start();
    }

    /**
     * Compresses the bitmap to JPEG at quality 85 and stores it under its md5 plus ".jpg". It then
     * assigns that name to the slot that source points at, starts the upload and shows the bitmap.
     * Identical JPEG bytes yield the same name, so the same file is rewritten.
     */
    void handleNewImage(Bitmap bitmap) {
        if (bitmap != null) {
            String fileName = "";
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                bitmap.setDensity(240);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
                fileName = FileTransferActivity.md5(os.toByteArray()) + ".jpg";
                File file = new File(App.getContext().getFilesDir() + "/" + fileName);
                // Creates the files directory on first use so that the FileOutputStream can open.
                if (!file.getParentFile().exists())
                    file.getParentFile().mkdirs();
                FileOutputStream fOut = new FileOutputStream(file);
                os.writeTo(fOut);
                fOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The slot is chosen by view identity. A source that matches no slot leaves every
            // field unchanged, but the file is still saved and uploaded.
            if (source == findViewById(R.id.image0)) {
                image0 = fileName;
            } else if (source == findViewById(R.id.image1)) {
                image1 = fileName;
            } else if (source == findViewById(R.id.image2)) {
                image2 = fileName;
            } else if (source == findViewById(R.id.video0)) {
                video0 = fileName;
            }
            handleNewFile(os, fileName);
            // A null source only logs, so the saved file and upload still happen without a
            // preview.
            if (source != null) {
                source.setImageBitmap(bitmap);
                source.setAlpha(1.0f);
            } else {
                Log.e(TAG, "!");
            }
        }
    }

    void actuallyPickImage(String mimeType, int requestCode) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType(mimeType);
        try {
            startActivityForResult(photoPickerIntent, requestCode);
        } catch (Exception ex) {
            Log.i(TAG, "onChooseImageButtonClick(): " + ex);
        }
    }

    /**
     * Asks a camera app to write to a fixed image.jpg, shared through the app's FileProvider. The
     * file sits in the external pictures folder, or in the internal files folder when that is
     * unavailable. Every capture reuses the same path. The URI is kept in App.mCameraTempUri and
     * also saved in default preferences under "mCameraTempUri".
     */
    void actuallyShootPicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null)
            storageDir = getFilesDir();
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        File photo = new File(storageDir.getPath() + File.separator + "image.jpg");
        App.mCameraTempUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", photo);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("mCameraTempUri", App.mCameraTempUri.toString());
        ed.apply();
        // The grant flags let the camera app write to, and read, the FileProvider URI passed as
        // EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (App.mCameraTempUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
            try {
                startActivityForResult(intent, 1905);
            } catch (Exception ex) {
                Log.i(TAG, "TAKE_PROFILE_PIC: " + ex);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult(" + requestCode + ")");
        switch (requestCode) {
            case 1900: {
                try {
                    if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                        InputStream is = App.getContext().getContentResolver().openInputStream(data.getData());
                        // Reads only when available() reports at most 50 * 1024 * 1024 =
                        // 52,428,800 bytes. Otherwise the pick is dropped without notice.
                        if (is.available() <= 50 * 1024 * 1024) {
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            byte[] buf = new byte[8192];
                            int nBytes;
                            while ((nBytes = is.read(buf)) != -1)
                                os.write(buf, 0, nBytes);
                            os.close();
                            is.close();
                            // A picked video is always named with ".mp4", whatever the picked
                            // type.
                            String fileName = FileTransferActivity.md5(os.toByteArray()) + ".mp4";
                            File file = new File(App.getContext().getFilesDir() + "/" + fileName);
                            if (!file.getParentFile().exists())
                                file.getParentFile().mkdirs();
                            FileOutputStream fOut = new FileOutputStream(file);
                            os.writeTo(fOut);
                            fOut.close();
                            // A gallery video always fills video0, and its thumbnail goes to
                            // source, which onVideo0 set to the video view.
                            video0 = fileName;
                            handleNewFile(os, fileName);
                            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(App.getContext().getFilesDir() + "/" + video0, MediaStore.Images.Thumbnails.MINI_KIND);
                            source.setImageBitmap(bitmap);
                            source.setAlpha(1.0f);
                        }
                    }
                } catch (Exception ignored) {
                }
                break;
            }
            case 1905: {
                if (resultCode == RESULT_OK) {
                    if (App.mCameraTempUri != null) {
                        // The photo is decoded through App.decodeFile with 720. A null result ends
                        // the branch with nothing changed.
                        Bitmap bitmap = App.decodeFile(App.mCameraTempUri, 720);
                        if (bitmap != null) {
                            int orientation = -1;
                            try {
                                // Reads the orientation from the EXIF data of the captured file.
                                // Any failure leaves -1, and the photo is then saved without
                                // rotation.
                                ExifInterface exif = new ExifInterface(getContentResolver().openInputStream(App.mCameraTempUri));
                                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                                // Map the EXIF orientation code to degrees
                                switch (orientation) {
                                    case ExifInterface.ORIENTATION_NORMAL:
                                        orientation = 0;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        orientation = 90;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        orientation = 180;
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        orientation = 270;
                                        break;
                                }
                            } catch (Exception ignored) {
                            }
                            // Example: EXIF ROTATE_90 becomes 90, so the bitmap is turned 90
                            // degrees clockwise into a new bitmap before saving. Normal
                            // orientation (0) and a missing tag (-1) keep the original.
                            if (orientation > 0) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(orientation);
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            }
                            handleNewImage(bitmap);
                        }
                    }
                }
                break;
            }
            case 1901: {
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    Uri chosenImageUri = data.getData();
                    Bitmap bitmap = App.decodeFile(chosenImageUri, 720);
                    if (bitmap != null) {
                        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                        // For gallery images the rotation comes from the MediaStore ORIENTATION
                        // column instead of EXIF. A provider without that column gives index -1,
                        // so the orientation stays -1 and nothing rotates.
                        Cursor cur = getContentResolver().query(chosenImageUri, orientationColumn, null, null, null);
                        int orientation = -1;
                        if (cur != null) {
                            if (cur.moveToFirst()) {
                                int orientationColumnIndex = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                                if (orientationColumnIndex >= 0) {
                                    orientation = cur.getInt(orientationColumnIndex);
                                }
                            }
                            cur.close();
                        }
                        if (orientation > 0) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(orientation);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        }

                        handleNewImage(bitmap);
                    }
                }
                break;
            }
            case 1909: {
                if (resultCode == RESULT_OK) {
                    // When App.mCameraTempUri is null, the URI returned in the result data is used
                    // instead.
                    if (App.mCameraTempUri == null) {
                        App.mCameraTempUri = data.getData();
                    }
                    if (App.mCameraTempUri != null) {
                        BufferedInputStream is = null;
                        ByteArrayOutputStream os = null;
                        try {
                            is = new BufferedInputStream(getContentResolver().openInputStream(App.mCameraTempUri));
                            // Same 52,428,800-byte limit on available() as for gallery videos.
                            if (is.available() <= 50 * 1024 * 1024) {
                                os = new ByteArrayOutputStream();

                                byte[] buf = new byte[8192];
                                int nBytes;
                                while ((nBytes = is.read(buf)) != -1)
                                    os.write(buf, 0, nBytes);
                                os.close();
                                is.close();
                                String fileName = FileTransferActivity.md5(os.toByteArray()) + ".mp4";
                                File file = new File(App.getContext().getFilesDir() + "/" + fileName);
                                if (!file.getParentFile().exists())
                                    file.getParentFile().mkdirs();
                                FileOutputStream fOut = new FileOutputStream(file);
                                os.writeTo(fOut);
                                fOut.close();
                                // Same storing, upload and thumbnail steps as for gallery videos,
                                // with the recording taken from the capture URI.
                                video0 = fileName;
                                handleNewFile(os, fileName);
                                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(App.getContext().getFilesDir() + "/" + video0, MediaStore.Images.Thumbnails.MINI_KIND);
                                source.setImageBitmap(bitmap);
                                source.setAlpha(1.0f);
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "" + e);
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                                if (os != null) {
                                    os.close();
                                }
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
                break;
            }
            // Several PDFs picked at once come as ClipData, a single one in getData(). They
            // fill the chosen slot and then the other one.
            case PICK_DOC:
                if (resultCode == RESULT_OK) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    if (data != null && data.getClipData() != null) {
                        // At most two clips are taken because there are two document slots;
                        // further picks are ignored.
                        for (int i = 0; i < Math.min(2, data.getClipData().getItemCount()); i++)
                            uris.add(data.getClipData().getItemAt(i).getUri());
                    } else if (data != null && data.getData() != null) {
                        uris.add(data.getData());
                    }
                    for (Uri uri : uris) {
                        try {
                            InputStream is = getContentResolver().openInputStream(uri);
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            byte[] buf = new byte[8192];
                            int nBytes;
                            while ((nBytes = is.read(buf)) != -1)
                                os.write(buf, 0, nBytes);
                            os.close();
                            is.close();
                            String fileName = FileTransferActivity.md5(os.toByteArray()) + ".pdf";
                            File file = new File(App.getContext().getFilesDir() + "/" + fileName);
                            if (!file.getParentFile().exists())
                                file.getParentFile().mkdirs();
                            FileOutputStream fOut = new FileOutputStream(file);
                            os.writeTo(fOut);
                            fOut.close();
                            // The preview is rendered before the slot is assigned. A file that
                            // PdfRenderer rejects is therefore still written to disk but leaves
                            // the slot and source unchanged.
                            Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_4444);
                            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                            PdfRenderer renderer = new PdfRenderer(fd);
                            // Render the page, consider resizing to fit available space.
                            PdfRenderer.Page page = renderer.openPage(0);
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            page.close();
                            renderer.close();
                            if (source == findViewById(R.id.doc0)) {
                                doc0 = fileName;
                            } else if (source == findViewById(R.id.doc1)) {
                                doc1 = fileName;
                            }
                            handleNewFile(os, fileName);
                            source.setImageBitmap(bitmap);
                            source.setAlpha(1.0f);
                            // Moves source to the other slot so a second file goes there. Example:
                            // starting from doc1, the first PDF fills doc1 and the second fills
                            // doc0. With only one PDF, source is still left pointing at the other
                            // slot.
                            source = findViewById(source == findViewById(R.id.doc0) ? R.id.doc1 : R.id.doc0);
                        } catch (Exception ignored) {
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the icon menu for the image slot in source: take a photo, choose an image, and delete
     * only when that slot is filled. The menu ids tie each item to a branch of the click switch.
     */
    public void onImage(View view) {
        IconContextMenu cmImageSource = new IconContextMenu(this);
        cmImageSource.addItem(R.string.createPhoto, R.drawable.camera, 2391001, false);
        cmImageSource.addItem(R.string.chooseImage, R.drawable.imageedit, 2391002, false);
        if ((source == findViewById(R.id.image0) && image0 != null) ||
            (source == findViewById(R.id.image1) && image1 != null) ||
            (source == findViewById(R.id.image2) && image2 != null)) {
            cmImageSource.addItem(R.string.delete, R.drawable.delete, 2376001, false);
        }
        cmImageSource.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
            public void onClick(int menuId) {
                switch (menuId) {
                    case 2391002: {
                        actuallyPickImage("image/*", 1901);
                        break;
                    }
                    case 2391001: {
                        // Without CAMERA permission, the permission is requested when a rationale
                        // should be shown, and otherwise the system-settings dialog opens.
                        // actuallyShootPicture runs only when the permission is already granted.
                        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 78946123);
                            else
                                openSystemSettings(78946123);
                        } else {
                            actuallyShootPicture();
                        }
                        break;
                    }
                    case 2376001: {
                        // Deleting removes the stored file, empties the field and restores the
                        // placeholder. Later slots keep their files and are not shifted.
                        if (source == findViewById(R.id.image0)) {
                            File file = new File(App.getContext().getFilesDir() + "/" + image0);
                            file.delete();
                            image0 = null;
                        } else if (source == findViewById(R.id.image1)) {
                            File file = new File(App.getContext().getFilesDir() + "/" + image1);
                            file.delete();
                            image1 = null;
                        } else if (source == findViewById(R.id.image2)) {
                            File file = new File(App.getContext().getFilesDir() + "/" + image2);
                            file.delete();
                            image2 = null;
                        }
                        source.setImageResource(R.drawable.imageedit);
                        source.setAlpha(0.6f);
                        break;
                    }
                }
            }
        });
        Dialog dialog = cmImageSource.createMenu(getString(R.string.createPhoto), 0);
        dialog.show();
        App.fixDlgStyle(dialog);
    }

    public void onImage0(View view) {
        source = (ImageView) view;
        onImage(view);
    }
    /**
     * Redirects to the leftmost empty slot: while image0 is empty, tapping the second slot acts on
     * image0.
     */
    public void onImage1(View view) {
        if (image0 == null)
            source = findViewById(R.id.image0);
        else
            source = findViewById(R.id.image1);
        onImage(source);
    }
    /**
     * Example: with image0 set and image1 null, the third slot acts on image1. Only when both are
     * set does it act on image2, whose menu may then offer delete.
     */
    public void onImage2(View view) {
        if (image0 == null)
            source = findViewById(R.id.image0);
        else if (image1 == null)
            source = findViewById(R.id.image1);
        else
            source = findViewById(R.id.image2);
        onImage(source);
    }
    public void onVideo0(View view) {
        source = findViewById(R.id.video0);

        IconContextMenu cmImageSource = new IconContextMenu(this);
        cmImageSource.addItem(R.string.captureVideo, R.drawable.video, 2374005, false);
        cmImageSource.addItem(R.string.chooseImage, R.drawable.imageedit, 2391002, false);
        if (video0 != null) {
            cmImageSource.addItem(R.string.delete, R.drawable.delete, 2376001, false);
        }
        cmImageSource.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
            public void onClick(int menuId) {
                switch (menuId) {
                    case 2391002: {
                        actuallyPickImage("video/*", 1900);
                        break;
                    }
                    case 2374005: {
                        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 78946123);
                            else
                                openSystemSettings(78946123);
                        } else {
                            try {
                                // The recording goes to a fixed video.mp4 shared through the
                                // FileProvider. Its URI is kept in App.mCameraTempUri and
                                // preferences, as for photos. EXTRA_VIDEO_QUALITY 0 requests low
                                // quality.
                                Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                if (storageDir == null)
                                    storageDir = getFilesDir();
                                if (!storageDir.exists()) {
                                    if (!storageDir.mkdirs()) {
                                        Log.i(TAG, "onCaptureVideoselfie cannot create storage dir");
                                    }
                                }
                                File file = new File(storageDir.getPath() + File.separator + "video.mp4");
                                App.mCameraTempUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ServiceActivity.this);
                                SharedPreferences.Editor ed = prefs.edit();
                                ed.putString("mCameraTempUri", App.mCameraTempUri.toString());
                                ed.apply();
                                i.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
                                i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                                startActivityForResult(i, 1909);
                            } catch (Exception ex) {
                                Log.i(TAG, "tryToCaptureVideo: " + ex);
                            }
                        }
                        break;
                    }
                    case 2376001: {
                        // Removes the stored video, empties video0 and restores the movie
                        // placeholder.
                        File file = new File(App.getContext().getFilesDir() + "/" + video0);
                        file.delete();
                        video0 = null;
                        source.setImageResource(R.drawable.file_mov);
                        source.setAlpha(0.6f);
                        break;
                    }
                }
            }
        });
        Dialog dialog = cmImageSource.createMenu(getString(R.string.captureVideo), 0);
        dialog.show();
        App.fixDlgStyle(dialog);
    }

    /**
     * A filled slot gets a menu to replace (PICK_DOC) or delete. An
     * empty slot goes straight to the PDF picker.
     */
    public void onDoc(View view) {
        if ((source == findViewById(R.id.doc0) && doc0 != null) || (source == findViewById(R.id.doc1) && doc1 != null)) {
            IconContextMenu cmImageSource = new IconContextMenu(this);
            cmImageSource.addItem(R.string.documents, R.drawable.file_pdf, PICK_DOC, false);
            cmImageSource.addItem(R.string.delete, R.drawable.delete, 2376001, false);
            cmImageSource.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
                public void onClick(int menuId) {
                    switch (menuId) {
                        case PICK_DOC:
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.setType("application/pdf");
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            // Multiple selection is allowed, and onActivityResult keeps at most
                            // two of the chosen files.
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            startActivityForResult(intent, PICK_DOC);
                            break;
                        case 2376001: {
                            // Deletes only the slot source points at. The other document slot
                            // keeps its file.
                            if (source == findViewById(R.id.doc0)) {
                                File file = new File(App.getContext().getFilesDir() + "/" + doc0);
                                file.delete();
                                doc0 = null;
                            } else if (source == findViewById(R.id.doc1)) {
                                File file = new File(App.getContext().getFilesDir() + "/" + doc1);
                                file.delete();
                                doc1 = null;
                            }
                            source.setImageResource(R.drawable.file_pdf);
                            source.setAlpha(0.6f);
                            break;
                        }
                    }
                }
            });
            Dialog dialog = cmImageSource.createMenu(getString(R.string.documents), 0);
            dialog.show();
            App.fixDlgStyle(dialog);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("application/pdf");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(intent, PICK_DOC);
        }
    }

    /**
     * onDoc0 acts on the tapped view itself.
     */
    public void onDoc0(View view) {
        source = (ImageView) view;
        onDoc(view);
    }
    /**
     * Same leftmost-empty rule as the image slots: while doc0 is empty, the second document slot
     * acts on doc0.
     */
    public void onDoc1(View view) {
        if (doc0 == null)
            source = findViewById(R.id.doc0);
        else
            source = findViewById(R.id.doc1);
        onDoc(view);
    }

    /**
     * Submits only when the declaration box is checked and image0 or video0 is set. Otherwise
     * nothing happens and no message is shown. Reading the fields, building the JSON and sending
     * it all run on the "put_service" thread.
     */
    public void onContinue3(View view) {
        final CheckBox cb = findViewById(R.id.ownDeclaration);
        if (cb.isChecked() && (video0 != null || image0 != null)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // All of this runs on the thread started below. finish() is reached only when
                    // the server took the offer; otherwise the screen stays open and says so.
                    String xmppUserid = App.XMPPGlobals.getMyXmppUserid();
                    EditText et;
                    et = findViewById(R.id.serviceTitle);
                    String title = et.getText().toString();
                    et = findViewById(R.id.searchTags);
                    // Turns the space-separated input back into the comma form that onCreate
                    // reads. Example: " a b " trims to "a b" and becomes "a,b".
                    String searchTags = et.getText().toString().trim().replace(" ", ",");
                    et = findViewById(R.id.description);
                    String description = et.getText().toString();
                    et = findViewById(R.id.price);
                    Switch sw = findViewById(R.id.fixedPrice);
                    try {
                        double price = Double.parseDouble(et.getText().toString());
                        boolean fixedPrice = sw.isChecked();
                        // service is null only when the extra failed to parse in onCreate, and a
                        // new record then gets a fresh id from XMPPTransfer.getNewIdent.
                        if (service == null) {
                            service = new JSONObject();
                            String id = XMPPTransfer.getNewIdent();
                            service.put("id", id);
                        }
                        // Every field is overwritten from the form, so the values loaded in
                        // onCreate survive only through the views.
                        service.put("seller", xmppUserid);
                        service.put("title", title);
                        service.put("category", selectedCat);
                        service.put("searchtags", searchTags);
                        service.put("description", description);
                        service.put("price", price);
                        service.put("fixprice", fixedPrice);
                        // Slot names are sent as one comma-joined string. Example: image0 "x.jpg",
                        // image1 null and image2 "y.jpg" give "x.jpg,y.jpg", and no images give
                        // "".
                        String fileNames = image0 != null ? image0 : "";
                        if (image1 != null) {
                            if (fileNames.length() > 0)
                                fileNames += ",";
                            fileNames += image1;
                        }
                        if (image2 != null) {
                            if (fileNames.length() > 0)
                                fileNames += ",";
                            fileNames += image2;
                        }
                        service.put("images", fileNames);
                        fileNames = video0 != null ? video0 : "";
                        service.put("videos", fileNames);
                        fileNames = doc0 != null ? doc0 : "";
                        if (doc1 != null) {
                            if (fileNames.length() > 0)
                                fileNames += ",";
                            fileNames += doc1;
                        }
                        service.put("documents", fileNames);
                        // lastmodified is stamped again at send time, in the same
                        // seconds-plus-offset form the title watcher uses.
                        long lastmodified = System.currentTimeMillis() / 1000 + App.mDiffNosServerTimeVsLocalTime;
                        service.put("lastmodified", lastmodified);

                        // Sends the whole JSON as UTF-8 with no upload stream. Only status 200
                        // counts as saved.
                        int statusCode = SellerActivity.SendHttpsRequest("https://www.media-server.example/function45806/put_service.php", service.toString().getBytes(StandardCharsets.UTF_8), null).statusCode;

                        if (statusCode == 200) {
                            ServiceActivity.this.finish();
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                    // Reached on a non-200 status, an unparsable price, or any JSON or network
                    // exception. The toast goes through runOnUiThread because this code runs on a
                    // background thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ServiceActivity.this, R.string.serviceNotSaved, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }, "put_service").start();
        }
    }

    /**
     * The action-bar up arrow closes the screen without saving anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm;
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return false;
    }
}
