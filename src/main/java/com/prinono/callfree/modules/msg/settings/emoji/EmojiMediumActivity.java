/*
 * Shows a preview for an emoji plugin and sends the user to the store to get it. The plugin
 * package and a campaign tag arrive as the "target" and "campaign" intent extras. onCreate must
 * call initViews before bindTarget, because bindTarget writes to the preview image and action
 * button that initViews looks up. Tapping the action area opens the store page for the package and
 * then closes this activity.
 */
package com.prinono.callfree.modules.msg.settings.emoji;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.prinono.callfree.modules.BaseActivity;
import com.prinono.callfree.modules.store.StoreLauncher;
import com.textfun.text.free.call.R;

public class EmojiMediumActivity extends BaseActivity {
    private ImageView previewImage;
    private FrameLayout actionButton;

    private Toolbar toolbar;

    private void bindTarget() {
        final Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        // campaign may be absent; it is handed to the store launcher unchanged along with the
        // target.
        final String target = intent.getStringExtra("target");
        final String campaign = intent.getStringExtra("campaign");
        if (TextUtils.isEmpty(target)) {
            finish();
        }

        // The preview image is chosen by package name. One of the two known packages gets its own
        // image, and every other value, including the first known package, shows the default
        // image.
        if ("com.emojifamily.emoji.keyboard.style.coloremoji".equals(target)) {
            previewImage.setImageResource(R.drawable.img_emoji_one);
        }
        else if ("com.emojifamily.emoji.keyboard.font.twitteremoji".equals(target)) {
            previewImage.setImageResource(R.drawable.img_emoji_twitter);
        }
        else {
            previewImage.setImageResource(R.drawable.img_emoji_one);
        }

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // target and campaign are final locals so the anonymous click listener can capture
                // them.
                StoreLauncher.openInStore(EmojiMediumActivity.this, target, campaign);
                finish();
            }
        });
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.emoji_plugin);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_nav_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        previewImage = (ImageView) findViewById(R.id.iv_cover);
        actionButton = (FrameLayout) findViewById(R.id.fl_action);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emoji_medium_activity);

        initViews();
        bindTarget();
    }
}
