/*
 * Opens a store page for a link fragment held in a string resource. Amazon builds pull a package
 * name from the fragment and open it through the amzn scheme with a web address, or show a toast
 * when no package is found. Custom-store builds open the custom link only when it is non-empty and
 * otherwise do nothing. All other builds pass a market scheme link and a matching Play Store web
 * address to MarketIntents.openMarketLink.
 */
package com.dalravik.djsiulremixoffline;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1599528355_925bcbd3e3 {
    public void runIntent(Context context) {
        String sub_link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1599528355_925bcbd3e3_sublink);

        if (MarketIntents.isAmazonBuild()) {
            String amazonPackage = MarketIntents.getAmazonPackage(sub_link);
            if (amazonPackage.length() > 0) {
                MarketIntents.openMarketLink(context, "amzn://apps/" + amazonPackage, "http://www.amazon.com/gp/mas/dl/" + amazonPackage);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (MarketIntents.isCustomStoreBuild()) {
            String customStoreLink = MarketIntents.getCustomStoreLink(context, sub_link);
            if (customStoreLink != null && !customStoreLink.equals("")) {
                MarketIntents.openMarketLink(context, customStoreLink, customStoreLink);
            }
            return;
        }
        String marketLink = "market://" + sub_link;
        String web = (sub_link.startsWith("details?") || sub_link.startsWith("developer?")) ? "http://play.google.com/store/apps/" : sub_link.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/";
        web += sub_link;
        MarketIntents.openMarketLink(context, marketLink, web);
    }
}
