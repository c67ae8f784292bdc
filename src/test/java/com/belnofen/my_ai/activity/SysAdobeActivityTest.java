/*
 * Clicks each of three rows and checks that each starts the web page screen with that row's title
 * and url extras.
 */
package com.belnofen.my_ai.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belnofen.my_ai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SysAdobeActivityTest {
    @Test
    public void eachRowOpensItsPage() {
        SysAdobeActivity activity = Robolectric.buildActivity(SysAdobeActivity.class).setup().get();
        // The three arrays are parallel: row i must open with titles[i] and urls[i].
        int[] rows = {R.id.open, R.id.software, R.id.app_icp_2022000219_2a};
        String[] titles = {"开源使用", "软件说明", "备案信息"};
        String[] urls = {"http://docs.example/open.html", "http://docs.example/software.html", "http://beian.miit.gov.cn/"};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each round reads the intent
            // started by its own click.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(SysWebActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(titles[i], next.getStringExtra("title"));
            assertEquals(urls[i], next.getStringExtra("url"));
        }
    }
}
