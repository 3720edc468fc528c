package com.dalravik.djsiulremixoffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links. This is a Google Play build: neither the Amazon nor a custom store is targeted.
 */
final class MarketIntents {

    private static final String DETAILS_PREFIX = "details?id=";

    private MarketIntents() {
    }

    static boolean isAmazonBuild() {
        return false;
    }

    static boolean isCustomStoreBuild() {
        return false;
    }

    /** A details?id=PACKAGE sub-link as the android?p=PACKAGE form of the Amazon addresses; else "". */
    static String getAmazonPackage(String subLink) {
        // The prefix needs text after it: "details?id=abc" gives "android?p=abc", while null or
        // the bare prefix gives "".
        if (subLink != null && subLink.startsWith(DETAILS_PREFIX) && subLink.length() > DETAILS_PREFIX.length()) {
            return "android?p=" + subLink.substring(DETAILS_PREFIX.length());
        }
        return "";
    }

    /** No custom store is configured in this build. */
    static String getCustomStoreLink(Context context, String subLink) {
        return "";
    }

    /**
     * Views the market link, or the web link where no app handles the market one.
     */
    static void openMarketLink(Context context, String marketLink, String webLink) {
        try {
            // With no handler this throws ActivityNotFoundException, which leads to the web link
            // and then to the toast.
            view(context, marketLink);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, webLink);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The context may not be an activity, and starting an activity from outside one requires a
        // new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
