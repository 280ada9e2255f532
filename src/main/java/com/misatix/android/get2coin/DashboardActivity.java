/*
 * Lists each job in App.mJobPool as one line and redraws whenever the pool calls its viewer. An
 * anonymous FileTransferActivity is set as the pool's viewer; its updateJobPool posts update() to
 * the UI thread. onDestroy clears the viewer again. A tap restarts the job at that position unless
 * the job is loading.
 */
package com.misatix.android.get2coin;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.misatix.android.get2coin.job.TransferJob;

import java.util.ArrayList;

/**
 * The overview of the transfer queue and its jobs: each job's kind, files and state. A tap on a
 * job that is not running starts it again.
 */
public class DashboardActivity extends AppCompatActivity {

    ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.dashboard);
        ListView list = new ListView(this);
        list.setId(R.id.list);
        setContentView(list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);
        // A list position equals the job's index in the pool, because update() adds jobs in pool
        // order.
        list.setOnItemClickListener((parent, view, position, id) -> {
            TransferJob job = App.mJobPool.getJob(position);
            // A job in the LOADING state is left alone; any other state, finished ones included,
            // is started again and marked as restarted by the user.
            if (job != null && job.mStatus != TransferJob.LOADING) {
                job.mRestartedByUser = true;
                App.mJobPool.startJob(job, true);
            }
        });
        // This viewer is removed in onDestroy, so the pool stops calling into this activity once
        // it is gone.
        App.mJobPool.viewer = new FileTransferActivity() {
            @Override
            public void updateJobPool() {
                // update() changes the adapter, so it is posted to the UI thread rather than run
                // on the calling thread.
                runOnUiThread(DashboardActivity.this::update);
            }
        };
        update();
    }

    /** One line a job: upload or download, its files or hash, and its state. */
    void update() {
        // mStatus indexes this array; for example, 7 shows "finished", and any value outside 0 to
        // 7 shows "?".
        String[] states = {"created", "queued", "loading", "paused", "interrupted", "canceled", "failed", "finished"};
        mAdapter.clear();
        for (int i = 0; i < App.mJobPool.getJobsSize(); i++) {
            TransferJob job = App.mJobPool.getJob(i);
            // An upload shows the names of its files; a job with no names shows its download hash
            // instead.
            mAdapter.add((job.mTransferType == TransferJob.UPLOAD ? getString(R.string.newFiletransferUpload)
                    : getString(R.string.newFiletransferDownload)) + ": "
                    + (job.mNamesToUpload.isEmpty() ? job.mDownloadIdHash : job.mNamesToUpload)
                    + " (" + (job.mStatus >= 0 && job.mStatus < states.length ? states[job.mStatus] : "?") + ")");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.mJobPool.viewer = null;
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
