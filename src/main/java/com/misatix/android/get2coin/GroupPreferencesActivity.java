package com.misatix.android.get2coin;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The settings of a chat group (extra groupId): its name, its members and its password.
 */
public class GroupPreferencesActivity extends AppCompatActivity {

    String mGroupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_preferences);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mGroupId = getIntent().getStringExtra("groupId");
        String name = XMPPTransfer.getStringFromContactDBbyUserid(mGroupId, 2);
        ((EditText) findViewById(R.id.groupName)).setText(name == null ? "" : name);
    }

    /** The members, added and removed on their own screen. */
    public void onMembers(View v) {
        startActivity(new Intent(this, GroupMemberActivity.class).putExtra("groupId", mGroupId));
    }

    /** The group's password, asked for on the members screen. */
    public void onPassword(View v) {
        startActivity(new Intent(this, GroupMemberActivity.class).putExtra("groupId", mGroupId).putExtra("setEncPW", true));
    }

    /** The name is kept as the user set it. */
    public void onSave(View v) {
        XMPPTransfer.updateXMPPContactInDBbyUserid(mGroupId, ((EditText) findViewById(R.id.groupName)).getText().toString().trim(), 2, 0x01);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
