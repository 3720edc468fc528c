package com.dalravik.djsiulremixoffline;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1599528355_925bcbd3e3 {
    public void runIntent(Context context) {
        String sub_link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1599528355_925bcbd3e3_sublink);

        // Amazon builds open the Amazon store, with a web fallback; an empty package shows a
        // toast.
        if (MarketIntents.isAmazonBuild()) {
            String e_link = MarketIntents.getAmazonPackage(sub_link);
            if (e_link.length() > 0) {
                MarketIntents.openMarketLink(context, "amzn://apps/" + e_link, "http://www.amazon.com/gp/mas/dl/" + e_link);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Custom store builds open nothing when no link is set.
        if (MarketIntents.isCustomStoreBuild()) {
            String extension_label_string = MarketIntents.getCustomStoreLink(context, sub_link);
            if (extension_label_string != null && !extension_label_string.equals("")) {
                MarketIntents.openMarketLink(context, extension_label_string, extension_label_string);
            }
            return;
        }
        String title = "market://" + sub_link;
        // details? and developer? go under store/apps over http, dev? under store/apps over https,
        // anything else under store/.
        String web = (sub_link.startsWith("details?") || sub_link.startsWith("developer?")) ? "http://play.google.com/store/apps/" : sub_link.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/";
        web += sub_link;
        MarketIntents.openMarketLink(context, title, web);
    }
}
