/*
 * Hosts ContactSelectFragment under a back-arrow toolbar, and does nothing with the picked number
 * itself. The fragment is added only on first creation.
 */
package com.prinono.callfree.modules.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.prinono.callfree.modules.BaseActivity;
import com.textfun.text.free.call.R;

/**
 * Picks one phone number from the phone's contacts (ContactSelectFragment) and returns it with
 * RESULT_OK under the "num" extra.
 */
public class SelectContactActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, SelectContactActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);
        // After one answer to the contacts request the fragment does not ask again on resume.
        setCanRePermission(false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.select_contact_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // On recreation the fragment manager restores the fragment itself, and adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            ContactSelectFragment fragment = ContactSelectFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.select_contact_content, fragment, fragment.getPageName())
                    .commit();
        }
    }
}
