package com.belnofen.my_ai;

import android.app.Activity;
import android.app.Application;

import com.belnofen.my_ai.ui.AppPageStyle;

import java.util.ArrayList;
import java.util.List;

public class EnhanceApplication extends Application {
    /** The open activities that are finished together when the user declines the privacy policy. */
    public final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        AppPageStyle.install(this);
    }

    /** Called once consent is given; no analytics package is part of the app, so none is started. */
    public void initializeAnalytics() {
    }
}
