package com.garrevik.android.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * This is the service class that publishes factory for widget's list view
 */
public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory gets the application context and the intent whose data URI carries the
        // widget id.
        return new WidgetRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
