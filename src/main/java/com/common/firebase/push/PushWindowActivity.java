/*
 * Shows a full-screen popup for an upgrade or app-recommendation push, filled from the PushData
 * parcelable extra. It displays an image, a title, an optional version label and multi-line
 * content, plus a download button that opens the push url or this app's store page. When the
 * data's forceShow flag is set, the close button is hidden and back presses are ignored. On API
 * 26, a translucent or floating window has its fixed orientation cleared through reflection in
 * onCreate, and later orientation requests are ignored.
 */
package com.common.firebase.push;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysabex.localpreferences.widgets.LocalActivity;
import com.prinono.callfree.modules.store.StoreLauncher;
import com.textfun.text.free.call.R;

import lib.image.loader.ImageLoader;
import lib.image.loader.ImageRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PushWindowActivity extends LocalActivity {

    private TextView titleView;
    private TextView contentView;
    private TextView versionView;
    private Button downloadButton;

    private PushData pushData;
    /**
     * Copied from PushData.forceShow in onCreate; when true, neither the close button nor the back
     * key can dismiss the popup.
     */
    private boolean forcedPush;
    private ImageView pushImage;
    private ImageView closeButton;

    // Clears the fixed orientation of a translucent activity through reflection
    private boolean clearFixedOrientation() {
        // Returns true only if the hidden Activity field mActivityInfo was found and its
        // screenOrientation set to unspecified. Any reflection failure is printed and yields
        // false, leaving the declared orientation in place.
        boolean flag = true;
        Class superArray;
        try {
            superArray = Activity.class;
            Field exception = superArray.getDeclaredField("mActivityInfo");
            exception.setAccessible(true);
            ActivityInfo info = (ActivityInfo) exception.get(this);
            info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            exception.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }

        return flag;
    }

    /**
     * Reads the hidden Window styleable array and calls ActivityInfo's hidden
     * isTranslucentOrFloating on this activity's styled attributes. If any reflective step throws,
     * the result is false, so both orientation branches are skipped.
     */
    private boolean isTranslucentOrFloating() {
        boolean isTranslucentOrFloating = false;
        try {
            int [] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable").getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean)m.invoke(null, ta);
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // On API 26, a translucent or floating activity drops every orientation request; other
        // versions and opaque windows pass the request to the platform.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            return;
        }
        super.setRequestedOrientation(requestedOrientation);
    }

    private void bindViews() {

        pushImage = (ImageView) findViewById(R.id.push_image);
        titleView = (TextView) findViewById(R.id.push_title);
        contentView = (TextView) findViewById(R.id.push_content);
        versionView = (TextView) findViewById(R.id.push_version);
        downloadButton = (Button) findViewById(R.id.push_down_bg);
        closeButton = (ImageView) findViewById(R.id.iv_close_pushpage);

        try {
            // Without an image url, the bundled top image is shown. Otherwise the image loads with
            // that image as a placeholder, and any loader exception is only logged so the rest of
            // the binding continues.
            if (TextUtils.isEmpty(pushData.imageUrl) || pushData.imageUrl == "") {
                pushImage.setImageResource(R.drawable.img_upgrade_top);
            } else {
                ImageRequest builder = ImageLoader.with(PushWindowActivity.this).load(pushData.imageUrl);
                builder.placeholder(R.drawable.img_upgrade_top);
                builder.into(pushImage);
            }
        } catch (Exception e) {
            Log.w("PushWindowActivity", " exception happens " + e.getMessage());
        }

        titleView.setText(pushData.title);

        if (!TextUtils.isEmpty(pushData.versionName)) {
            // For example, versionName "3.2.1" shows "V3.2.1"; with no name the label is
            // INVISIBLE, so it still keeps its space in the layout.
            versionView.setText("V" + pushData.versionName);
        } else {
            versionView.setVisibility(View.INVISIBLE);
        }

        String content = "";

        if (!TextUtils.isEmpty(pushData.content)) {
            // Semicolons mark line breaks, so "Faster calls;Bug fixes" becomes "Faster calls\nBug
            // fixes". String.split drops trailing empty pieces, so a final semicolon adds no blank
            // line.
            String[] contents = pushData.content.split(";");

            if (contents != null) {
                for (int i = 0; i < contents.length; i++) {
                    content += contents[i];
                    if (i != contents.length - 1)
                        content += "\n";
                }
            }
        }

        contentView.setText(content);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty url falls back to this app's store page. Otherwise the url opens with
                // ACTION_VIEW, and a failure to start it is printed rather than thrown. The popup
                // stays open either way.
                String url = pushData.url;
                if (TextUtils.isEmpty(url)) {
                    StoreLauncher.openStorePage(PushWindowActivity.this, "com.textfun.text.free.call");
                } else {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(uri);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        if (forcedPush) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        if (forcedPush)
            return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On API 26, a translucent or floating window has its fixed orientation cleared before
        // super.onCreate runs.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            clearFixedOrientation();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firebase_push_layout);

        Intent intent = getIntent();
        if (intent != null)
            pushData = intent.getParcelableExtra(PushData.EXTRA_PUSH_DATA);
        // A missing intent or extra falls back to a new PushData, so bindViews never reads from a
        // null object.
        if (pushData == null)
            pushData = new PushData();

        forcedPush = pushData.forceShow;

        bindViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
