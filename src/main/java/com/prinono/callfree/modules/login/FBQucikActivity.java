/*
 * Simple form screen that returns two typed fields to its caller. When the login button is tapped,
 * the texts of the "are" and "number" fields go into a result Intent under those same keys, the
 * result is set to RESULT_OK and the screen finishes.
 */
package com.prinono.callfree.modules.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cysabex.localpreferences.widgets.LocalAppCompatActivity;
import com.textfun.text.free.call.R;

public class FBQucikActivity extends LocalAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fbqucik);
        final EditText are = (EditText) findViewById(R.id.are);
        final EditText number = (EditText) findViewById(R.id.number);

        Button login = (Button) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("are", are.getText().toString());
                intent.putExtra("number", number.getText().toString());
                // Both values are passed as raw strings, empty or not, with no checks.
                setResult(RESULT_OK, intent);
                finish();

            }
        });
    }
}
