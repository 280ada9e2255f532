/*
 * Shows a six-row settings menu: a profile row with the stored picture, name and phone number,
 * followed by five entries that open other screens or a master-password dialog.
 * MoreSettingsAdapter draws each row from a fixed switch on its position, and onListItemClick acts
 * on the same positions, so the two must change together. onCreate also starts a worker thread
 * that fetches the user's rating count and sum from the coinage server and writes them to the
 * contact database and App.XMPPGlobals. Rows that depend on stored settings are redrawn through
 * notifyDataSetChanged after the password dialog closes or the settings screen returns.
 */
package com.misatix.android.get2coin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

public class MoreSettingsActivity extends AppCompatActivity {

    private static final String TAG = MoreSettingsActivity.class.getCanonicalName();

    /**
     * The most recent master-password dialog, kept so the text watcher can reach its OK button.
     */
    AlertDialog mAlert;

    @Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.more_settings);

        // The layout id passed here is not used for drawing, because the adapter's getView
        // inflates its own rows.
        MoreSettingsAdapter adapter = new MoreSettingsAdapter(this, R.layout.contact_picker);

        ListView listView = findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick((ListView) parent, view, position, id);
            }
        });
        listView.setAdapter(adapter);

        new Thread(new Runnable() {
            public void run() {
                // Any exception, such as a network error or a non-numeric field, ends the update
                // silently, possibly after only some of the values were written.
                try {
                    // The rating request is made only when both the phone number and the access
                    // key are stored; otherwise the stored and cached ratings are reset to zero.
                    String myPhoneNumber = XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr");
                    String clientid = XMPPTransfer.getSharedPreferencesString_Cached("accesskey");
                    if (myPhoneNumber.isEmpty() == false && clientid.isEmpty() == false) {
                        String httpUrl = "https://coin-server.example/coinage/rateuser.php?userid=" + App.XMPPGlobals.getMyXmppUserid();
                        App.HttpsResponse response = Wallet.SendCoinageHttpsRequest(httpUrl, null);
                        if (response.statusCode == HttpURLConnection.HTTP_OK) {
                            String httpRetString = new String(response.retData, Charset.forName("UTF-8")).trim();
                            // value retData format: <rating count>;<rating sum>
                            String[] values = httpRetString.split(";");
                            // For example "12;47" gives a count of 12 and a sum of 47; any other
                            // number of fields leaves the ratings untouched.
                            if (values.length == 2) {
                                int ratingCount = Integer.parseInt(values[0]);
                                int ratingSum = Integer.parseInt(values[1].trim());

                                // Fields 25 and 26 of the user's own contact row receive the count
                                // and the sum, the same two fields the else branch zeroes.
                                XMPPTransfer.updateXMPPContactInDBbyUserid(App.XMPPGlobals.getMyXmppUserid(), (long) ratingCount, 25);

                                XMPPTransfer.updateXMPPContactInDBbyUserid(App.XMPPGlobals.getMyXmppUserid(), (long) ratingSum, 26);

                                App.XMPPGlobals.setMyRatingCount(ratingCount);
                                App.XMPPGlobals.setMyRatingSum(ratingSum);
                            }
                        }
                    } else {
                        String xmppUserid = App.XMPPGlobals.getMyXmppUserid();
                        if (xmppUserid != null && xmppUserid.isEmpty() == false) {
                            XMPPTransfer.updateXMPPContactInDBbyUserid(xmppUserid, 0L, 25);
                            XMPPTransfer.updateXMPPContactInDBbyUserid(xmppUserid, 0L, 26);
                        }
                        App.XMPPGlobals.setMyRatingCount(0L);
                        App.XMPPGlobals.setMyRatingSum(0L);
                    }
                } catch (Exception unused) {
                }
            }
        }).start();
    }

    /**
     * Position 0, the profile row, opens MessSettingsActivity; positions 1 to 5 match the cloud,
     * dashboard, master password, permissions and help rows drawn by bindView.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        switch (position) {
            case 0:
                final Intent intSett = new Intent(this, MessSettingsActivity.class);
                // Request code 1903 is matched in onActivityResult, which redraws the list when
                // this screen returns.
                startActivityForResult(intSett, 1903);
                break;
            case 1:
                final Intent intCloudPicker = new Intent(this, CloudPickerActivity.class);
                startActivity(intCloudPicker);
                break;
            case 2:
                final Intent intDashboard = new Intent(this, DashboardActivity.class);
                startActivity(intDashboard);
                break;
            case 3:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(R.string.setMasterlockPW);

                // A null value means no password is stored, in which case the prefill and the
                // Remove button are skipped.
                final String password = FileTransferActivity.getSharedPreferencesString("masterPassword");

                final EditText input = new EditText(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // Converts 20 density-independent pixels to pixels, for example 40 px at a density
                // of 2.0.
                int displayMargin = (int)(20 * Resources.getSystem().getDisplayMetrics().density);
                layoutParams.setMargins(displayMargin, 0, displayMargin, 0);

                input.setLayoutParams(layoutParams);
                RelativeLayout container = new RelativeLayout(this);
                RelativeLayout.LayoutParams containerParams =   new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                container.setLayoutParams(containerParams);

                container.addView(input);

                input.setHint(R.string.minChars);
                if (password != null) {
                    input.setText(password);
                    // Posted to the view so the cursor moves to the end of the prefilled password
                    // after the current UI work.
                    input.post(new Runnable() {
                        @Override
                        public void run() {
                            input.setSelection(input.length());
                        }
                    });
                }

                // Registered after the prefill, so setting the stored password does not trigger
                // it.
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String newName = input.getText().toString();
                        // Enable the OK button only for passwords of at least 6 characters
                        if (mAlert != null) {
                            mAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(newName.length() >= 6);
                        }
                    }
                });
                input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                builder.setView(container);

                if (password != null) {
                    // Remove deletes the stored password and redraws the list, so row 3 then shows
                    // the unlocked icon.
                    builder.setNeutralButton("Remove", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            FileTransferActivity.removeSharedPreferences("masterPassword");
                            // Make sure list view is updated to reflect the new list icon
                            ListView listView = MoreSettingsActivity.this.findViewById(R.id.list);
                            ((MoreSettingsAdapter)listView.getAdapter()).notifyDataSetChanged();
                        }
                    });
                }

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String value = input.getText().toString().trim();
                        // The trimmed text replaces any stored password, and the list is redrawn
                        // so row 3 picks its icon from the new value.
                        FileTransferActivity.putSharedPreferencesString("masterPassword", value);
                        // Make sure list view is updated to reflect the new list icon
                        ListView listView = MoreSettingsActivity.this.findViewById(R.id.list);
                        ((MoreSettingsAdapter)listView.getAdapter()).notifyDataSetChanged();
                    }
                });

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                mAlert = builder.create();
                // Showing the dialog is skipped once the activity is finishing, since its window
                // is being torn down.
                if (isFinishing() == false) {
                    mAlert.show();
                    App.fixDlgStyle(mAlert);
                }
                break;
            case 4:
                // open the app details view to show the app permissions
                final Intent intAppDetailSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package" URI names this app, so the system details screen opens for it.
                intAppDetailSettings.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intAppDetailSettings);
                break;
            case 5:
                final Intent intHelp = new Intent(this, HelpActivity.class);
                startActivity(intHelp);
                break;
            default:
                // unexpected
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 1903:
                // Returning from the settings screen redraws every row, rebuilding them from the
                // current preferences.
                ListView listView = findViewById(R.id.list);
                ((MoreSettingsAdapter)listView.getAdapter()).notifyDataSetChanged();
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                // Items other than home return false without passing to super.
                return false;
        }
    }

    /**
     * Rows come from fixed positions rather than from adapter items; the ArrayAdapter holds no
     * strings and getCount supplies the row count.
     */
    class MoreSettingsAdapter extends ArrayAdapter<String> {
        public MoreSettingsAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getViewTypeCount() {
            // 0 (user info), 1 (settings row)
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // 0 (user info) else 1 (settings row)
            return ((position == 0) ? 0 : 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);

            LayoutInflater inflater = getLayoutInflater();

            // convertView is ignored and a fresh row is inflated each time, so the chosen layout
            // always matches the row type.
            View row = inflater.inflate((type == 0) ? R.layout.settings_user : R.layout.settings_row, parent, false);

            bindView(position, row);

            return row;
        }

        /**
         * Both row layouts must contain R.id.image and R.id.name, and settings_user also needs
         * R.id.phonenumber, or the lookups below return null.
         */
        private void bindView(int position, View row) {

            ImageView icon = row.findViewById(R.id.image);
            // Clips the image to the view's outline, so the icon takes the shape the row layout
            // gives that view.
            icon.setClipToOutline(true);
            TextView name = row.findViewById(R.id.name);

            switch (position) {
                case 0: {
                    // The preference holds a file name inside the app's files directory; without
                    // one the default profile drawable is shown.
                    String profileImage = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
                    if (profileImage != null && profileImage.length() > 0) {
                        String profileFilename = App.getContext().getFilesDir().getPath() + File.separator + profileImage;
                        Uri uri = Uri.fromFile(new File(profileFilename));

                        icon.setImageURI(uri);
                    } else {
                        icon.setImageResource(R.drawable.user_profile);
                    }
                    name.setText(XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
                    TextView phonenr = row.findViewById(R.id.phonenumber);
                    phonenr.setText(XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr"));
                } break;
                case 1:
                    icon.setImageResource(R.drawable.icon_configcloud);
                    name.setText(getString(R.string.cloudSettings));
                    break;
                case 2:
                    icon.setImageResource(R.drawable.dashboard);
                    name.setText(getString(R.string.dashboard));
                    break;
                case 3: {
                    int lockedIcon = R.drawable.master_unlocked;
                    String password = FileTransferActivity.getSharedPreferencesString("masterPassword");
                    // Six or more characters shows the locked icon, the same minimum the dialog's
                    // text watcher uses to enable OK.
                    if (password.length() >= 6) {
                        lockedIcon = R.drawable.master_locked;
                    }
                    icon.setImageResource(lockedIcon);
                    name.setText(getString(R.string.masterlockSettings));
                } break;
                case 4:
                    icon.setImageResource(R.drawable.permissions);
                    name.setText(getString(R.string.permissions));
                    break;
                case 5:
                    icon.setImageResource(R.drawable.help);
                    name.setText(getString(R.string.nosapp_website));
                    break;
                default:
                    // unexpected
            }
        }

        @Override
        public int getCount() {
            // Fixed at six to match cases 0 to 5 in both bindView and onListItemClick.
            return (6);
        }
    }
}
