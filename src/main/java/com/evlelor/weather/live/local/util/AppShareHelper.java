/*
 * Builds share and store intents and starts all of them through one helper that adds NEW_TASK
 * outside activities. Store links try the market scheme first and fall back to the store's web URL
 * when no app handles it.
 */
package com.evlelor.weather.live.local.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evlelor.weather.live.local.R;

/**
 * Share the app, open its store page, open the maker's other apps. Callers may be services (the
 * lock screen), so an intent started from a context that is not an activity gets NEW_TASK.
 */
public class AppShareHelper {

    /**
     * market: links open the installed store app; the https forms below are the fallback and the
     * link put into shares.
     */
    private static final String MARKET_DETAILS = "market://details?id=";
    private static final String WEB_DETAILS = "https://play.google.com/store/apps/details?id=";
    private static final String MARKET_PUBLISHER = "market://search?q=pub:";
    private static final String WEB_PUBLISHER = "https://play.google.com/store/search?q=pub:";

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        // The shared text ends with the web link, which any device can open.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_message)
                + " " + WEB_DETAILS + context.getPackageName());
        // The chooser asks the user to pick an app on every share.
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_app_title));
        startActivity(context, chooser);
    }

    /**
     * The app's page in the store app, or on the store's web site when no store app is installed.
     */
    public static void openAppInMarket(Context context) {
        openMarket(context, MARKET_DETAILS + context.getPackageName(), WEB_DETAILS + context.getPackageName());
    }

    /**
     * The maker's other apps in the store.
     */
    public static void openDeveloperPage(Context context) {
        // Encoded so that spaces or symbols in the developer name stay one query value.
        String publisher = Uri.encode(context.getString(R.string.developer_name));
        openMarket(context, MARKET_PUBLISHER + publisher, WEB_PUBLISHER + publisher);
    }

    private static void openMarket(Context context, String marketUrl, String webUrl) {
        try {
            // Throws ActivityNotFoundException when no installed app handles market: URLs.
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        } catch (ActivityNotFoundException e) {
            // Not caught; if no app can open the web URL either, the exception reaches the caller.
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }

    private static void startActivity(Context context, Intent intent) {
        // Android refuses to start an activity from a context that is not an activity unless
        // NEW_TASK is set, because there is no task to join.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
