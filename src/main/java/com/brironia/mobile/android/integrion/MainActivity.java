/*
 * Starts the Cordova web view by loading the configured launch URL once the activity is created.
 */
package com.brironia.mobile.android.integrion;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        super.loadUrl(launchUrl);
    }
}
