package com.daldaren.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.daldaren.android.models.CompanyRoles;
import com.lordabex.models.Role;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the address book's e-mail contacts. Each row's button creates that contact as a user with
 * the role chosen above the list (ContactAdapter does the request).
 */
public class BulkAddUsers extends SIOActivity {

    ContactAdapter adapter;
    List<Role> roles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulk_add_users);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.use_contacts));

        ListView listView = findViewById(R.id.listView);
        ((TextView) findViewById(R.id.empty)).setText(getString(R.string.you_have_no_item, getString(R.string.contacts)));
        listView.setEmptyView(findViewById(R.id.empty));
        adapter = new ContactAdapter(this, ((MyApplication) getApplication()).getApi(), Contact.fromContacts(this));
        listView.setAdapter(adapter);

        roles = CompanyRoles.listAll();
        setupRoleSpinner();
    }

    /**
     * The company's default role is preselected; each choice goes to the adapter for the users
     * added after it.
     */
    protected void setupRoleSpinner() {
        if (roles.isEmpty()) {
            findViewById(R.id.role_section).setVisibility(View.GONE);
            return;
        }
        List<String> names = new ArrayList<>();
        int selected = 0;
        String defaultRoleId = PreferenceHelper.get("default_role_id", null, String.class);
        for (int i = 0; i < roles.size(); i++) {
            names.add(roles.get(i).name);
            if (roles.get(i).id.equalsIgnoreCase(defaultRoleId)) selected = i;
        }
        AppCompatSpinner roleSpinner = findViewById(R.id.role_spinner);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        roleSpinner.setAdapter(spinnerAdapter);
        roleSpinner.setSelection(selected);
        roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                adapter.setRoleId(roles.get(position).id);
                new RoleSpinnerHelper().roleCanAndCannots(roles.get(position), (TextView) findViewById(R.id.can),
                        (TextView) findViewById(R.id.cannot), findViewById(R.id.row1), findViewById(R.id.row2), BulkAddUsers.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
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
