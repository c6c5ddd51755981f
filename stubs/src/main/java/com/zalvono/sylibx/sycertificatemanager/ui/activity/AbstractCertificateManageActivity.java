/*
 * Stand-in for the maker's outside certificate-manager library (sylibx sycertificatemanager), which
 * no registry serves. Only what this project's callers use.
 */
package com.zalvono.sylibx.sycertificatemanager.ui.activity;

import android.os.Bundle;
import android.util.Pair;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvono.sylibx.sycertificatemanager.CertificateStorageManager;

import java.util.List;

/**
 * The screen listing the certificates the user trusts (address and fingerprint); tapping one offers
 * to remove it. An app names its concrete subclass to the error handlers so they can open it.
 */
public abstract class AbstractCertificateManageActivity extends AppCompatActivity {

    private ListView list;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Trusted certificates");
        list = new ListView(this);
        setContentView(list);
        refresh();
    }

    private void refresh() {
        CertificateStorageManager storage = CertificateStorageManager.getInstance(this);
        List<Pair<String, String>> all = storage.getAll();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (Pair<String, String> item : all) {
            adapter.add(item.first + "\nSHA-256: " + item.second);
        }
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> new AlertDialog.Builder(this)
                .setMessage("Stop trusting this certificate?\n\n" + adapter.getItem(position))
                .setPositiveButton("Remove", (d, w) -> {
                    storage.removeCertificate(all.get(position).first, all.get(position).second);
                    refresh();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show());
    }
}
