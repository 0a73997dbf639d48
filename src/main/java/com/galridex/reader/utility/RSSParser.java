/*
 * Downloads one page of an RSS feed over HTTP GET and turns each item of its first channel into an
 * RSSItem with a title, a link, a plain-text description and a shortened date. Paging state is
 * kept in the NewsFeedMetaEntity: its page number advances after each successful read and, when
 * the feed has a paged label, is sent as an extra query parameter. Parsing builds a DOM with
 * external entities turned off, and each field is read as the first text or CDATA child of the
 * first matching tag. Failures are printed, and the caller gets whatever items were built,
 * possibly none.
 */
package com.galridex.reader.utility;

import android.os.Build;

import com.galridex.reader.entities.NewsFeedMetaEntity;
import com.galridex.reader.entities.RSSItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RSSParser {

    private static String TAG_CHANNEL = "channel";
    private static String TAG_ITEM = "item";
    private static String TAG_TITLE = "title";
    private static String TAG_LINK = "link";
    private static String TAG_DESCRIPTION = "description";
    private static String TAG_CONTENT = "content:encoded";
    private static String TAG_PUB_DATE = "pubDate";


    /**
     * Never throws; fetch or parse errors end with the items collected so far.
     */
    public List<RSSItem> getRSSFeedItems(NewsFeedMetaEntity theFeedMeta) {
        List<RSSItem> rssItems = new ArrayList<RSSItem>();
        String xml = "";
        try {
            int newPageNo = theFeedMeta.getPageNo();
            newPageNo += 1;
            String updatedUrl;
            HttpURLConnection urlConnection;
            URL url;
            // With label "paged" and a stored page number of 2, the request adds "&paged=3" to the
            // feed URL, so the URL is expected to carry a query already. Without a label only the
            // first page exists: once the stored page number is 1 or more, an empty list is
            // returned without a request.
            if (theFeedMeta.getPagedLabel().length() > 0) {
                updatedUrl = theFeedMeta.getUrl() + "&" + theFeedMeta.getPagedLabel() + "=" + newPageNo;
            } else {
                if (newPageNo > 1)
                    return rssItems;
                else {
                    updatedUrl = theFeedMeta.getUrl();
                }
            }
            // The page counter advances only after the response has been read, so a failed fetch
            // is retried on the next call.
            url = new URL(updatedUrl);
            urlConnection = (HttpURLConnection) url.openConnection();

            // The header is added only on API levels above 13.
            if (Build.VERSION.SDK_INT > 13) {
                urlConnection.setRequestProperty("Connection", "close");
            }

            urlConnection.setRequestMethod("GET");

            urlConnection.setDoInput(true);
            try {
                urlConnection.connect();

                InputStream in = urlConnection.getInputStream();
                try {
                    xml = IOUtils.toString(in, "UTF-8");
                } finally {
                    IOUtils.closeQuietly(in);
                }
                theFeedMeta.setPageNo(newPageNo);
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A failed fetch leaves xml as "", which fails to parse; doc is then null, the dereference
        // below throws, and the catch turns this into an empty result.
        if (xml != null) {
            try {
                Document doc = getDomElement(xml);
                if (doc == null) {
                    System.out.println("doc is null");
                }
                NodeList list = doc.getElementsByTagName(TAG_CHANNEL);
                // Only the first channel is read; a feed without one throws here and yields no
                // items.
                Element channel = (Element) list.item(0);
                NodeList items = channel.getElementsByTagName(TAG_ITEM);
                for (int i = 0; i < items.getLength(); i++){
                    Element e = (Element) items.item(i);
                    RSSItem item = new RSSItem();
                    // getValue returns "" for a missing tag, so trim and Jsoup never receive null.
                    item.setTitle(getValue(e, TAG_TITLE).trim());
                    item.setLink(getValue(e, TAG_LINK).trim());
                    item.setOfflineUri("");
                    item.setCleanRegex(theFeedMeta.getCleanRegex());
                    // Jsoup parses the field as HTML and keeps only its text, dropping tags and
                    // decoding entities.
                    String description = Jsoup.parse(getValue(e, TAG_DESCRIPTION)).text();
                    if (description == null || description.equals("")) {
                        // Only the content:encoded fallback is cut to about 180 characters, at the
                        // last space. If there is no space in the first 180 characters, it is
                        // cut at 180.
                        description = Jsoup.parse(getValue(e, TAG_CONTENT)).text();
                        if (description.length() > 180) {
                            int cut = description.substring(0, 180).lastIndexOf(' ');
                            description = description.substring(0, cut >= 0 ? cut : 180);
                        }
                    }
                    String pubdate = getValue(e, TAG_PUB_DATE);
                    if (pubdate != null && pubdate.length() > 0 && pubdate.lastIndexOf(" ") != pubdate.indexOf(" ")) {
                        // Drops the last two space-separated fields, such as the time and zone of
                        // an RFC 822 date: "Mon, 02 Jan 2006 15:04:05 +0000" becomes "Mon, 02 Jan
                        // 2006". A value with fewer than two spaces is kept as it is.
                        pubdate = pubdate.substring(0, pubdate.lastIndexOf(" "));
                        pubdate = pubdate.substring(0, pubdate.lastIndexOf(" "));
                    }

                    item.setDescription(description);
                    item.setPubdate(pubdate);
                    rssItems.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rssItems;
    }

    /**
     * Returns null when the text cannot be parsed. The string is re-encoded as UTF-8 bytes and
     * handed to the parser as a byte stream.
     */
    public Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilder db;
        DocumentBuilderFactory dbf;
        try {
            dbf = DocumentBuilderFactory.newInstance();
            // keep external entities of the downloaded feed from being resolved
            try {
                // On a parser that lacks these features, parsing goes on without them.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setByteStream(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            doc = db.parse(is);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return doc;

    }


    /**
     * Returns only the first text or CDATA child, so "<title>A<b>B</b>C</title>" gives "A", and
     * "<title><![CDATA[X]]></title>" gives "X". A null node, or one with no such child, gives "".
     */
    public final String getElementValue(Node node) {
        Node child;
        if (node != null) {
            if (node.hasChildNodes()) {
                for (child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                        return child.getNodeValue();
                    }
                }
            }
        }
        return "";
    }


    /**
     * Takes the first match in document order among all descendants of the item. The factory is
     * not namespace aware by default, so "content:encoded" is matched by its full prefixed name.
     */
    public String getValue(Element item, String str) {
        NodeList n = item.getElementsByTagName(str);
        return getElementValue(n.item(0));
    }

}
