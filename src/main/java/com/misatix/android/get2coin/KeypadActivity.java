/*
 * Shows a phone-number entry screen and returns the contact user id for the typed number to the
 * activity that started it. The number is kept as text in phoneNumber and copied into the
 * phoneNumber EditText after every change; onCreate seeds it with the prefix that XMPPPhonenumber
 * derives from ReadPhonenumber(). onClickNumber opens a nearly invisible country spinner, splits
 * the current text into prefixNumber and bareNumber, and rebuilds the text from a newly chosen
 * prefix plus the kept bareNumber. The digit, plus and delete handlers edit phoneNumber directly.
 * onGo resolves the number on a worker thread and then finishes with RESULT_OK.
 */
package com.misatix.android.get2coin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KeypadActivity extends AppCompatActivity {

    /**
     * Created anew on each onClickNumber call and kept here so the selection listener can remove
     * it from the layout again.
     */
    Spinner mEnterPrefixSpinner;

    /**
     * Only onCreate and onClickNumber assign this, so digits typed later reach it only through the
     * next onClickNumber split.
     */
    String bareNumber;

    String prefixNumber;

    /**
     * The full text shown in the number field; every edit changes this first and then copies it
     * into the EditText, and onConfigurationChanged restores the screen from it.
     */
    String phoneNumber;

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

        getSupportActionBar().hide();

        setContentView(R.layout.keypad);

        this.prefixNumber = XMPPPhonenumber.ReadPhonenumberPrefix(XMPPPhonenumber.ReadPhonenumber());

        EditText edt = findViewById(R.id.phoneNumber);
        edt.setText(this.prefixNumber);
        edt.requestFocus();

        // At start the field holds only the prefix, so phoneNumber equals prefixNumber with an
        // empty bare part.
        this.bareNumber = "";
        this.phoneNumber = this.prefixNumber + this.bareNumber;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reloading the layout replaces the EditText with a fresh one, so the current text is put
        // back from phoneNumber.
        setContentView(R.layout.keypad);

        EditText edt = findViewById(R.id.phoneNumber);
        edt.setText(this.phoneNumber);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds a spinner of country names in sorted order, selects the entry whose dial prefix
     * starts the current number, and opens its dropdown; picking another entry swaps the prefix in
     * the field.
     */
    public void onClickNumber(final View view) {
        this.mEnterPrefixSpinner = new Spinner(this);

        List<String> list = new ArrayList<String>(XMPPPhonenumber.name2country.keySet());
        Collections.sort(list);

        // The dropdown row shows the raw dial prefix with the country name and flag, while the
        // closed spinner shows only the flag and the prefix with dashes removed, which is also the
        // form compared against the number below.
        class PredialAdapter extends ArrayAdapter<String>  {
            public PredialAdapter(final Context context, final int textViewResourceId, final String[] objects) {
                super(context, textViewResourceId, objects);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View row = LayoutInflater.from(KeypadActivity.this).inflate(R.layout.predialspinner_row_full, parent, false);

                TextView tv1 = row.findViewById(R.id.predial);
                TextView tv2 = row.findViewById(R.id.name);
                String name = getItem(position);
                String country = XMPPPhonenumber.name2country.get(name);
                tv1.setText(XMPPPhonenumber.country2phone.get(country));
                tv2.setText(name);

                ImageView icon = row.findViewById(R.id.icon);
                Integer flag = XMPPPhonenumber.country2flag.get(country);
                icon.setImageResource(flag);

                return row;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = LayoutInflater.from(KeypadActivity.this).inflate(R.layout.predialspinner_row, parent, false);

                TextView tv1 = row.findViewById(R.id.predial);
                String name = getItem(position);
                String country = XMPPPhonenumber.name2country.get(name);
                String predial = XMPPPhonenumber.country2phone.get(country).replaceAll("-", "");
                tv1.setText(predial);

                ImageView icon = row.findViewById(R.id.icon);
                Integer flag = XMPPPhonenumber.country2flag.get(country);
                icon.setImageResource(flag);

                return row;
            }
        }

        PredialAdapter adapter = new PredialAdapter(App.getContext(), R.id.predial, list.toArray(new String[0]));
        this.mEnterPrefixSpinner.setAdapter(adapter);

        final EditText number = findViewById(R.id.phoneNumber);
        // The spinner goes into the number field's grandparent, so the layout must nest the
        // EditText two levels inside a LinearLayout or this cast fails.
        final LinearLayout ll = (LinearLayout)number.getParent().getParent();

        // The whole current text is first treated as the bare part and is split only if some
        // prefix matches.
        this.bareNumber = this.phoneNumber = number.getText().toString();
        this.prefixNumber = "";

        // Every entry whose dash-free prefix starts the number overwrites the split, and the scan
        // stops at the first match longer than three characters. Example: for "+12345", a match
        // "+1" is kept only until a later entry "+123" matches, which then ends the loop.
        for (int i=0; i<this.mEnterPrefixSpinner.getCount(); i++) {
            String name = this.mEnterPrefixSpinner.getItemAtPosition(i).toString();
            String country = XMPPPhonenumber.name2country.get(name);
            String predial = XMPPPhonenumber.country2phone.get(country).replaceAll("-", "");
            if (this.phoneNumber.startsWith(predial)) {
                this.prefixNumber = predial;
                this.bareNumber = this.phoneNumber.substring(this.prefixNumber.length());
                this.mEnterPrefixSpinner.setSelection(i);
                // Stop at the first matching prefix longer than three characters.
                if (predial.length() > 3) {
                    break;
                }
            }
        }

        // For a text such as "+4930" that matches no entry, the plus is dropped, the field becomes
        // "5554930", and the first spinner entry is selected.
        if (this.prefixNumber.length() == 0) {
            // No known prefix matched: fall back to a placeholder prefix.
            if (this.bareNumber.startsWith("+")) {
                this.bareNumber = this.bareNumber.substring(1);
            }
            this.prefixNumber = "555";
            this.phoneNumber = this.prefixNumber + this.bareNumber;
            number.setText(this.phoneNumber);
            this.mEnterPrefixSpinner.setSelection(0);
        }

        this.mEnterPrefixSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> unusedParent, View unusedView, int position, long unusedId) {

                String name = adapter.getItem(position);
                String country = XMPPPhonenumber.name2country.get(name);
                String predial = XMPPPhonenumber.country2phone.get(country).replaceAll("-", "");
                // A selection equal to the current prefix, such as the one the scan above set,
                // changes nothing and leaves the spinner in place; only a different country
                // rewrites the field and removes the spinner.
                if (predial.equals(KeypadActivity.this.prefixNumber) == false) {
                    KeypadActivity.this.prefixNumber = predial;
                    KeypadActivity.this.phoneNumber = KeypadActivity.this.prefixNumber + KeypadActivity.this.bareNumber;
                    EditText edt = findViewById(R.id.phoneNumber);
                    edt.setText(KeypadActivity.this.phoneNumber);
                    ll.removeView(KeypadActivity.this.mEnterPrefixSpinner);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                ll.removeView(KeypadActivity.this.mEnterPrefixSpinner);
            }
        });

        // A 1x1 size keeps the spinner practically invisible, so only its dropdown, opened by
        // performClick below, is seen.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(1, 1);
        this.mEnterPrefixSpinner.setLayoutParams(lparams);
        // Index 1 places the spinner right after the first child of that layout.
        ll.addView(this.mEnterPrefixSpinner, 1);

        runOnUiThread(new Runnable() {
          public void run() {
              number.requestFocus();
              mEnterPrefixSpinner.performClick();
          }
        });
    }

    /**
     * Appends to phoneNumber only; prefixNumber and bareNumber keep their last split values.
     */
    public void onInput(String string) {
        this.phoneNumber += string;
        EditText edt = findViewById(R.id.phoneNumber);
        edt.setText(this.phoneNumber);
    }

    public void on1(View view) {
        onInput("1");
    }

    public void on2(View view) {
        onInput("2");
    }

    public void on3(View view) {
        onInput("3");
    }

    public void on4(View view) {
        onInput("4");
    }

    public void on5(View view) {
        onInput("5");
    }

    public void on6(View view) {
        onInput("6");
    }

    public void on7(View view) {
        onInput("7");
    }

    public void on8(View view) {
        onInput("8");
    }

    public void on9(View view) {
        onInput("9");
    }

    public void on0(View view) {
        onInput("0");
    }

    /**
     * A plus is accepted only as the first character, when the number is still empty.
     */
    public void onPlus(View view) {
        if (this.phoneNumber.length() == 0) {
            onInput("+");
        }
    }

    /**
     * Removes the last character; an empty number is left as it is.
     */
    public void onDel(View view) {
        if (this.phoneNumber.length() > 0) {
            this.phoneNumber = this.phoneNumber.substring(0, this.phoneNumber.length() - 1);
            EditText edt = findViewById(R.id.phoneNumber);
            edt.setText(this.phoneNumber);
        }
    }

    /**
     * The contact lookup and sync run off the UI thread; setResult and finish are then called back
     * on the UI thread.
     */
    public void onGo(View view) {
        new Thread(new Runnable() {
            @Override public void run() {
                String normalizedPN = XMPPTransfer.NormalizePhonenumber(phoneNumber);
                // The value from column 1 of the contact matching the normalized number is used as
                // the user id; if it is missing, a contact sync for that number runs and the
                // lookup is repeated. userid may still be null or empty and is returned as it
                // stands.
                String userid = XMPPTransfer.getStringFromContactDBbyPhonenumber(normalizedPN, 1);
                if (userid == null || userid.length() == 0) {

                    XMPPTransfer.SyncContact(true, true, true, normalizedPN);
                    userid = XMPPTransfer.getStringFromContactDBbyPhonenumber(normalizedPN, 1);
                }

                // This intent only carries the "userid" extra back to the caller; its target class
                // is never started.
                final Intent newData = new Intent(KeypadActivity.this, KeypadActivity.class);
                newData.putExtra("userid", userid);

                runOnUiThread(new Runnable() {
                    public void run() {
                        setResult(Activity.RESULT_OK, newData);
                        finish();
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press finishes without setResult, so the caller receives RESULT_CANCELED;
        // repeats of a held key fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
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
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
