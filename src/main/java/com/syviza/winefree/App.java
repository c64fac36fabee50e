/*
 * Keeps one process-wide reference to the application and one Volley request queue, built lazily,
 * and gives screens static helpers that paint their background and list divider. mInstance is set
 * in onCreate, so getInstance returns null until the platform has created the application.
 */
package com.syviza.winefree;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley queue and applies the screens' theme. The free version
 * has a single theme, blue.
 */
public class App extends Application
{
    private static App mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate()
    {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized App getInstance()
    {
        return mInstance;
    }

    private RequestQueue getRequestQueue()
    {
        // The queue is built on first use from the application context, so it is tied to the
        // application rather than to any one screen.
        if (mRequestQueue == null)
        {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag)
    {
        // The tag lets queued requests be found and cancelled as a group through Volley's
        // cancelAll.
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public static void getTheme(Activity activity, View layout)
    {
        layout.setBackgroundResource(R.drawable.back_gradient_blue);
    }

    public static void getListTheme(Activity activity, View layout)
    {
        getTheme(activity, layout);
    }

    public static void getListDivider(Activity activity, ListView listView)
    {
        listView.setDivider(activity.getResources().getDrawable(R.color.blue));
    }
}
