package com.lorrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CipherUtilsTest {

    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        CipherUtils cipher = CipherUtils.getInstance();
        String hex = cipher.encrypt("{\"uid\":\"42\",\"phone\":\"+12025550100\"}");
        assertNotEquals("{\"uid\":\"42\",\"phone\":\"+12025550100\"}", hex);
        assertEquals("{\"uid\":\"42\",\"phone\":\"+12025550100\"}", cipher.decrypt(hex));
    }
}
