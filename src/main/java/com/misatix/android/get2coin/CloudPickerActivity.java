/*
 * Lets the user pick the cloud for file transfers from a one-row single-choice list. The list
 * checks the stored "defaultCloudIndex" on open; a tap stores the chosen position and closes the
 * screen.
 */
package com.misatix.android.get2coin;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The choice of the cloud that file transfers use (preference "defaultCloudIndex"). The app
 * knows one: the transfer server.
 */
public class CloudPickerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.cloudSettings);
        ListView list = new ListView(this);
        list.setId(R.id.list);
        setContentView(list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                new String[]{"www.get2clouds.com"}));
        // A negative stored index checks row 0 instead, so some row is always marked.
        list.setItemChecked(Math.max(0, FileTransferActivity.getSharedPreferencesInt("defaultCloudIndex")), true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // With a single row, the position stored here is always 0.
            FileTransferActivity.putSharedPreferencesInt("defaultCloudIndex", position);
            finish();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
