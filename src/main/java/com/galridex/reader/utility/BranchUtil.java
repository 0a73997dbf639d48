package com.galridex.reader.utility;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.galridex.learn.reader.R;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

/**
 * Shares store items and news or blog articles as Branch links. The link parameters are the ones
 * SplashScreenActivity reads when the app is opened from such a link.
 */
public class BranchUtil {

    public void shareProductLinkWithBranch(Activity activity, String title, String webUrlId, String itemType, String thumbnailUrl) {
        BranchUniversalObject content = new BranchUniversalObject()
                .setCanonicalIdentifier(itemType + "/" + webUrlId)
                .setTitle(title)
                .setContentImageUrl(thumbnailUrl);
        LinkProperties link = new LinkProperties()
                .setFeature("sharing")
                .addControlParameter("item_type", itemType)
                .addControlParameter("item_web_url", webUrlId);
        share(activity, content, link, title);
    }

    public void shareNewsLinkUpdated(Activity activity, String id, String url, String title, String cleanRegex, String pubDate,
                                     String channel, String itemType, boolean isFromBlog, boolean isCover) {
        LinkProperties link = newsLink(itemType, url, title, cleanRegex, pubDate)
                .setChannel(channel)
                .addControlParameter("item_id", id)
                .addControlParameter("is_from_blog", String.valueOf(isFromBlog))
                .addControlParameter("is_cover", String.valueOf(isCover));
        share(activity, new BranchUniversalObject().setCanonicalIdentifier(url).setTitle(title), link, title);
    }

    /**
     * A news article from an RSS feed: without is_from_blog the link opens it in the news reader.
     */
    public void shareNewsLink(Activity activity, String link, String title, String cleanRegex, String pubDate) {
        share(activity, new BranchUniversalObject().setCanonicalIdentifier(link).setTitle(title),
                newsLink("blogs", link, title, cleanRegex, pubDate), title);
    }

    private LinkProperties newsLink(String itemType, String url, String title, String cleanRegex, String pubDate) {
        return new LinkProperties()
                .setFeature("sharing")
                .addControlParameter("item_type", itemType)
                .addControlParameter("news_detail_url", url)
                .addControlParameter("news_title", title)
                .addControlParameter("news_clean_regex", cleanRegex)
                .addControlParameter("pub_date", pubDate);
    }

    /**
     * Asks Branch for the link and offers it to the apps that can send text. When Branch cannot
     * make a short link it still hands back the long one, which carries the same parameters.
     */
    private void share(final Activity activity, BranchUniversalObject content, LinkProperties link, final String title) {
        content.generateShortUrl(activity, link, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (url == null) {
                    GalridexLogger.error("BranchUtil", "No link: " + error);
                    Toast.makeText(activity, activity.getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, title);
                send.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
                activity.startActivity(Intent.createChooser(send, title));
            }
        });
    }
}
