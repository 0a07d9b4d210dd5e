package com.daldaren.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.daldaren.android.models.CompanyRoles;
import com.lordabex.models.Role;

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
        new RoleSpinnerHelper().setupRoleSpinner(this, roles, new RoleSpinnerHelper.OnRoleChosen() {
            @Override
            public void onRoleChosen(Role role) {
                adapter.setRoleId(role.id);
            }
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
