/*
 * Shows a side-scrolling gallery of the photo and video notes of one chat and opens the tapped
 * item in an outside viewer app. The intent extras give the chat prefix and the note to start at,
 * and they must be read before MediaAdapter is built, because its constructor queries the notes
 * with them and picks the starting index. A scroll listener keeps MediaAdapter.mIndex on the page
 * nearest the current scroll offset and snaps flings to whole pages. updateTitle turns the sent
 * time of the item at that index into the action-bar title. HorizontalSpaceItemDecoration adds the
 * 10 px gap that the listener counts as part of each page.
 */
package com.misatix.android.get2coin;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity {

    /**
     * Prefix matched against msgGroup when loading notes; set from the "chatWith" extra before the
     * adapter is built.
     */
    private String mChatWith;
    /**
     * Id of the note to open first; 0 when the extra is missing, in which case the gallery starts
     * at index 0 unless a note has id 0.
     */
    private long mNoteId;

    /**
     * Reads the item at the adapter's mIndex, so the list must hold that index; it is called once
     * at creation and again whenever the scroll listener moves to a new page.
     */
    public void updateTitle() {
        RecyclerView rv = findViewById(R.id.recyclerView);
        MediaAdapter ma = (MediaAdapter)rv.getAdapter();
        DataAdapter.BotherMeNoteInfo bmni = ma.media.get(ma.mIndex);
        // Both times are compared in whole seconds, and the local clock is shifted by the known
        // server offset so it matches the server-stamped sent time.
        long sentTime = bmni.getSentTime()/1000;
        long currentTime = System.currentTimeMillis()/1000 + App.mDiffNosServerTimeVsLocalTime;
        java.sql.Date sentTimeDate = new java.sql.Date(bmni.getSentTime());
        String strCurrentDate = DateFormat.getDateFormat(this).format(new java.util.Date(currentTime*1000));
        String strSentDate = DateFormat.getDateFormat(this).format(sentTimeDate);
        String title;
        // Example: sent 30 s ago gives the "just now" string; sent 5 min ago today gives only
        // HH:mm; sent on an earlier day gives the locale date, a comma, then HH:mm.
        if (currentTime - sentTime < 60)
            title = getString(R.string.justNow);
        else {
            SimpleDateFormat df =
                    new SimpleDateFormat("HH:mm", getResources().getConfiguration().locale);
            // Same-day is decided by comparing the locale-formatted date strings rather than
            // calendar fields.
            if (strCurrentDate.equals(strSentDate))
                title = df.format(sentTimeDate);
            else
                title = strSentDate + ", " + df.format(sentTimeDate);
        }
        setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChatWith = getIntent().getStringExtra("chatWith");
        mNoteId = getIntent().getLongExtra("noteId", 0);

        setContentView(R.layout.gallery);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Building the adapter runs the database query synchronously and fixes mIndex at the
        // requested note.
        final MediaAdapter mAdapter = new MediaAdapter();
        recyclerView.setAdapter(mAdapter);
        // The 10 px here must match the +10 used for the page width in the scroll listener below.
        recyclerView.addItemDecoration(new HorizontalSpaceItemDecoration(10));
        // Jumps without animation to the requested note, so the title set next matches the visible
        // item.
        recyclerView.scrollToPosition(mAdapter.mIndex);
        updateTitle();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Stops the smooth scroll started below from triggering another snap, since that
            // scroll also passes through the settling state; it is cleared on idle.
            boolean jumpingToNext = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A page is the item's width plus the 10 px gap of the item decoration.
                int w = recyclerView.getWidth() + 10;
                int offset = recyclerView.computeHorizontalScrollOffset();
                // Rounds to the nearest page. Example: w = 1090 and offset = 1700 give 1700 % 1090
                // = 610, which is at least 545, so the index is 1 + 1 = 2.
                int index = offset%w < w/2 ? offset/w : offset/w+1;
                // The title is rebuilt only when the nearest page changes, not on every scroll
                // pixel.
                if (index != mAdapter.mIndex) {
                    mAdapter.mIndex = index;
                    updateTitle();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                int w = recyclerView.getWidth() + 10;
                // When a fling starts to settle, it is replaced by a smooth scroll to the nearest
                // whole page, using the same half-page rounding as onScrolled.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING && !jumpingToNext) {
                    jumpingToNext = true;
                    int offset = recyclerView.computeHorizontalScrollOffset();
                    if (offset%w < w/2)
                        recyclerView.smoothScrollToPosition(offset/w);
                    else
                        recyclerView.smoothScrollToPosition(offset/w+1);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    jumpingToNext = false;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this activity as the app's current one on each start.
        App.setCurrentActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press event closes the gallery; repeated key events from a held key
        // fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && (event.getRepeatCount() == 0)) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView mainImage, playOverlay;

        MyViewHolder(View view) {
            super(view);
            mainImage = view.findViewById(R.id.mainImage);
            playOverlay = view.findViewById(R.id.playOverlay);
        }
    }

    class MediaAdapter extends RecyclerView.Adapter<MyViewHolder> {

        /**
         * Position of the item shown as the title source; set by the constructor to the requested
         * note and then by the scroll listener.
         */
        public int mIndex = 0;
        /**
         * Filled once in the constructor in ascending sentTime order and never changed afterwards.
         */
        ArrayList<DataAdapter.BotherMeNoteInfo> media = new ArrayList<>();

        public MediaAdapter() {
            DataAdapter dataAdapter = new DataAdapter();
            dataAdapter.open(true);
            // Selects notes whose msgGroup starts with mChatWith (the value is escaped, and % is
            // added as a LIKE wildcard) and whose type shares a bit with 10, ordered by sentTime.
            Cursor cursor = dataAdapter.fetchAllBotherMeNotes("msgGroup LIKE " + DatabaseUtils.sqlEscapeString(mChatWith + "%") + " AND + (type & 10)>0",
                    "sentTime");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        DataAdapter.BotherMeNoteInfo bmni = DataAdapter.createBotherMeNoteInfoFromCursor(cursor);
                        // When several rows carry the requested id, the last one wins; when none
                        // does, mIndex stays 0.
                        if (bmni.getId() == mNoteId)
                            mIndex = media.size();
                        media.add(bmni);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
            // The cursor is closed before the adapter, and the rows are copied into media so
            // nothing stays open afterwards.
            dataAdapter.close();
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gallery_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            DataAdapter.BotherMeNoteInfo bmni = media.get(position);
            // Video notes show the play overlay and load their preview image; all other notes load
            // their photo file.
            holder.playOverlay.setVisibility(bmni.hasVideo() ? View.VISIBLE : View.GONE);
            DataAdapter dataAdapter = new DataAdapter();
            // Both file names are derived from the note id and resolved with getFileStreamPath.
            File file = dataAdapter.getFileStreamPath(bmni.hasVideo() ? DataAdapter.getPreviewFileName(bmni.getId()) :
                    DataAdapter.getPhotoFileName(bmni.getId()));
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            holder.mainImage.setImageBitmap(bitmap);
            holder.mainImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The position is read at click time from the holder, so a recycled holder
                    // opens the item it currently shows rather than the one it was first bound to.
                    DataAdapter.BotherMeNoteInfo bmni = media.get(holder.getBindingAdapterPosition());
                    File videoFile = dataAdapter.getFileStreamPath(DataAdapter.getPhotoFileName(bmni.getId()));
                    if (bmni.hasVideo()) {
                        Intent play = new Intent(Intent.ACTION_VIEW);
                        try {
                            // The file is shared through a FileProvider content URI under the
                            // package name + ".fileprovider" authority, with read permission
                            // granted to the receiving app.
                            Uri uriToMovie = FileProvider.getUriForFile(getApplicationContext(),
                                    getPackageName() + ".fileprovider",
                                    videoFile);
                            play.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The MIME type is guessed from the file name with ".dat" swapped for
                            // ".mov", so the viewer is chosen by extension.
                            String type = URLConnection.guessContentTypeFromName(videoFile.getName().replace(".dat", ".mov"));
                            play.setDataAndType(uriToMovie, type);
                            // Starts the viewer only if some activity can handle the intent; any
                            // exception in this block is ignored and nothing opens.
                            if (play.resolveActivityInfo(getPackageManager(), 0) != null)
                                startActivity(play);
                        } catch (Exception ex) {
                        }
                    } else {
                        Intent show = new Intent(Intent.ACTION_VIEW);
                        try {
                            Uri uriToMovie = FileProvider.getUriForFile(getApplicationContext(),
                                    getPackageName() + ".fileprovider",
                                    videoFile);
                            show.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Same flow as the video branch, but the type is guessed with ".gif"
                            // in place of ".dat".
                            String type = URLConnection.guessContentTypeFromName(videoFile.getName().replace(".dat", ".gif"));
                            show.setDataAndType(uriToMovie, type);
                            if (show.resolveActivityInfo(getPackageManager(), 0) != null)
                                startActivity(show);
                        } catch (Exception ex) {
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return media.size();
        }
    }

    public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int horizontalSpace;

        public HorizontalSpaceItemDecoration(int horizontalSpace) {
            this.horizontalSpace = horizontalSpace;
        }

        @Override
        public void getItemOffsets(Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Every item except the last gets a right gap, so the gap appears only between pages.
            if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1)
                outRect.right = horizontalSpace;
        }
    }
}
