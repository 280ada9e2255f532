/*
 * Inflates a bar of five buttons and sends each tap to a top-level screen, finishing the current
 * activity first. Home also clears the stored currentActivity preference and reuses an existing
 * FunctionChoiceActivity. The other four buttons do nothing when the current activity is already
 * their target screen.
 */
package com.misatix.android.get2coin;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ButtonBarFragment extends Fragment implements android.view.View.OnClickListener
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.button_fragment, container, false);
        view.findViewById(R.id.onHome).setOnClickListener(this);
        view.findViewById(R.id.onMessenger).setOnClickListener(this);
        view.findViewById(R.id.onClouds).setOnClickListener(this);
        view.findViewById(R.id.onFileManager).setOnClickListener(this);
        view.findViewById(R.id.onSettings).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v)
    {
        long cloud_idx;
        int id = v.getId();
        if (id == R.id.onHome) {
            // finish() runs before startActivity, so the current screen leaves the back stack
            // instead of staying under the new one.
            getActivity().finish();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
            sharedPreferences.edit().remove("currentActivity").apply();
            Intent intent = new Intent(getActivity(), FunctionChoiceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);    //do not stack #'activities'
            startActivity(intent);

        } else if (id == R.id.onMessenger) {
            // Comparing the exact class means a tap on the current screen's own button is ignored,
            // so that screen is not finished and reopened.
            if (!(getActivity().getClass().equals(ChatPickerActivity.class)))
            {
                getActivity().finish();
                Intent intent = new Intent(getActivity(), ChatPickerActivity.class);
                startActivity(intent);
            }

        } else if (id == R.id.onFileManager) {
            if (!(getActivity().getClass().equals(FileManagerActivity.class)))
            {
                getActivity().finish();
                // The download folder is parsed as a URI with a trailing slash, and only its path
                // part is passed as the folder extra.
                Uri uri = Uri.parse(App.mDownloadFolder + "/");
                Intent intent = new Intent(getActivity(), FileManagerActivity.class);
                // Unlike the messenger, cloud and settings buttons, this launch adds NEW_TASK and
                // suppresses the transition animation.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("folder", uri.getPath());
                startActivity(intent);
            }

        } else if (id == R.id.onClouds) {
            if (!(getActivity().getClass().equals(CloudFileManagerActivity.class)))
            {
                getActivity().finish();
                Intent intent = new Intent(getActivity(), CloudFileManagerActivity.class);
                cloud_idx = FileTransferActivity.getSharedPreferencesInt("defaultCloudIndex");
                // A negative stored index such as -1 is raised to 0. The index is then sent as the
                // intent's data URI, so CloudFileManagerActivity receives "0".
                if (cloud_idx < 0)
                    cloud_idx = 0;
                intent.setData(Uri.parse("" + cloud_idx));
                startActivity(intent);
            }

        } else if (id == R.id.onSettings) {
            if (!(getActivity().getClass().equals(MoreSettingsActivity.class)))
            {
                getActivity().finish();
                Intent intent = new Intent(getActivity(), MoreSettingsActivity.class);
                startActivity(intent);
            }
        }
    }
}
