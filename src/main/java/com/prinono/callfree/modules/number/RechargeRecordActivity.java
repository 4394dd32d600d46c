package com.prinono.callfree.modules.number;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.credit.RechargeRecordActivityFragment;
import com.textfun.text.free.call.R;

/**
 * The account's credit record: a toolbar over RechargeRecordActivityFragment, which loads the
 * records from the backend.
 */
public class RechargeRecordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_record);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.recharge_record_title);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.recharge_record_container, new RechargeRecordActivityFragment())
                    .commit();
        }
    }
}
