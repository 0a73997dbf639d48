/*
 * Holds public static final String constants that other classes can share instead of repeating
 * literals: numeric status codes kept as text, key names, two message sentences and a charset
 * name. There are no methods and no instance state, so nothing has to be called or set up first.
 * Each field is a compile-time constant, so Java copies its value into every class that references
 * it. After changing a value, recompile those classes too, or they keep the old text.
 */
package com.galridex.reader.utility;

/**
 * Only static constants are declared, so an instance of this class carries nothing.
 */
public class Spc {

    /*
       Status Codes
     */
    public static final String status_500                   = "500";
    /**
     * message and status sit under the status-code heading but are names, not codes. Each value
     * spells its field name exactly, e.g. message is "message".
     */
    public static final String message                      = "message";
    public static final String status                       = "status";
    public static final String status_400                   = "400";
    /**
     * The codes are Strings, so compare them with equals. For example, status_200.equals("200") is
     * true, but an int 200 never matches, and neither does a reference check against a String
     * built at run time.
     */
    public static final String status_200                   = "200";
    public static final String status_403                   = "403";
    public static final String status_123                   = "123";
    public static final String status_404                   = "404";
    /**
     * These are lowercase text, and String.equals is case-sensitive, so "True" matches neither.
     * Boolean.parseBoolean ignores case and would still read "True" as true.
     */
    public static final String true_string                  = "true";
    public static final String false_string                 = "false";

    /*
    Other constants
     */
    public static final String UTF8                    = "UTF-8";
    public static final String empty_string                 = "";
    public static final String mobile                       = "mobile";
    /**
     * Unlike the fields around it, this value is a sentence rather than its own name, as is
     * session_time_out. Any code that compares incoming text with it must change along with it.
     */
    public static final String auth_tocken_error            = "Auth token do not match";
    public static final String session_time_out             = "Session time out";
    /**
     * Names in this group are case-sensitive, so orgId ("orgId") and a lookup of "orgid" refer to
     * different entries.
     */
    public static final String orgId                        = "orgId";
    public static final String errorCode                    = "errorCode";
    public static final String app                          = "app";
    public static final String pubId                        = "pubId";
    public static final String authToken                    = "authToken";
    public static final String data                         = "data";
    public static final String response                     = "response";
    public static final String userId                       = "userId";
    /**
     * IS_DOWNLOADED, FNAME and BOOK_TYPE use upper case among lowercase neighbours. Their values
     * still equal their field names.
     */
    public static final String IS_DOWNLOADED                = "IS_DOWNLOADED";
    public static final String email                        = "email";
    public static final String password                     = "password";
    public static final String token                        = "token";
    public static final String login                        = "login";
    /**
     * The value keeps the leading underscore, so "_id" and "id" are separate names.
     */
    public static final String _id                          = "_id";
    public static final String FNAME                        = "FNAME";
    public static final String BOOK_TYPE                    = "BOOK_TYPE";


    /*
     Intent Extra
     */
    public static final String TITLE                        = "TITLE";
    /**
     * From here to the end, every value is identical to its field name, character for character. A
     * name written through one of these constants and read back through the same constant always
     * matches. A literal typed elsewhere must match its case exactly.
     */
    public static final String PATH                         = "PATH";
    public static final String ITEM_DESCRIPTION             = "ITEM_DESCRIPTION";
    public static final String TOC_ITEMS                    = "TOC_ITEMS";
    public static final String BOOK_ID_EXIST                = "BOOK_ID_EXIST";
    /**
     * BOOK_TITLE, BOOK_TOC and BOOK_DESCRIPTION are separate names from TITLE, TOC_ITEMS and
     * ITEM_DESCRIPTION. A value stored under one is not found under the other.
     */
    public static final String BOOK_TITLE                   = "BOOK_TITLE";
    public static final String BOOK_TOC                     = "BOOK_TOC";
    public static final String BOOK_DESCRIPTION             = "BOOK_DESCRIPTION";
    public static final String BOOK_WEB_URL                 = "BOOK_WEB_URL";
    public static final String BOOK_DOWNLOAD_FLAG           = "BOOK_DOWNLOAD_FLAG";
    public static final String BOOK_ENTITY_FLAG             = "BOOK_ENTITY_FLAG";
    public static final String QUERY_DATA                   = "QUERY_DATA";
    /**
     * OUERY_DATA and QUERY_DATA differ only in their first letter, so they are two independent
     * names. Data put under one is not returned when reading the other.
     */
    public static final String OUERY_DATA                   = "OUERY_DATA";
    public static final String INDEX                        = "INDEX";
    public static final String ITEM_TITLE                   = "ITEM_TITLE";
    public static final String ITEM_ID                      = "ITEM_ID";
    public static final String HTML_DATA                    = "HTML_DATA";
    public static final String ITEM_VRT_LIST                = "ITEM_VRT_LIST";
    public static final String IS_VIDEO                     = "IS_VIDEO";
    public static final String IS_LIVE                      = "IS_LIVE";
    public static final String IS_SAMPLE                    = "IS_SAMPLE";
    public static final String IS_VIMEO                     = "IS_VIMEO";
    public static final String VIMEO_ID                     = "VIMEO_ID";
    public static final String IS_LIVE_TEST                 = "IS_LIVE_TEST";
    public static final String IS_LIVE_CHAT                 = "IS_LIVE_CHAT";
    public static final String IS_OFFLINE                   = "IS_OFFLINE";
    public static final String IS_FROM_COURSE              = "IS_FROM_COURSE";
    public static final String PRE_LIVE_MESSAGE             ="PRE_LIVE_MESSAGE";
    public static final String POST_LIVE_MESSAGE            ="POST_LIVE_MESSAGE";
    public static final String IS_STREAM_ENDED             ="IS_STREAM_ENDED";
    public static final String TIME_TO_LIVE                 = "TIME_TO_LIVE";
    public static final String YOUTUBE_ID                   = "YOUTUBE_ID";
    public static final String COURSE_ID                    ="COURSE_ID";
    public static final String URL                          = "URL";
    public static final String ITEM_LIST                    ="ITEM_LIST";
    public static final String START_DATE                   ="START_DATE";
    public static final String IS_COURSE_DOWNLOADED         ="IS_COURSE_DOWNLOADED";
    public static final String COURSE_WEB_URL               ="COURSE_WEB_URL";
    public static final String ACTIVITY_DATA                ="ACTIVITY_DATA";
    public static final String CHAT_TOKEN                   ="CHAT_TOKEN";
    public static final String COURSE_PATH                  ="COURSE_PATH";
    public static final String IS_COURSE                    ="IS_COURSE";
    /**
     * CURRENT_ITEM_ID and ITEM_ID are distinct names and can hold different values at once.
     */
    public static final String CURRENT_ITEM_ID              ="CURRENT_ITEM_ID";
    public static final String ENABLE_NEXT_ITEM             ="ENABLE_NEXT_ITEM";
    public static final String ERROR_MESSAGE                ="ERROR_MESSAGE";
    public static final String IS_COMPLETED                 ="IS_COMPLETED";
    public static final String ITEM_TYPE                    ="ITEM_TYPE";
    public static final String COURSE_TOC_ITEMS             ="COURSE_TOC_ITEMS";
    public static final String COURSE_PROGRESS              ="COURSE_PROGRESS";
    public static final String COURSE_TYPE                  ="COURSE_TYPE";
    public static final String IS_CONTROLLED_FLOW           ="IS_CONTROLLED_FLOW";
    public static final String ITEM_LEVEL                   ="ITEM_LEVEL";
    public static final String GO_TO_TAB                    ="GO_TO_TAB";
    public static final String FROM_COURSE_TAB              ="FROM_COURSE_TAB";
    public static final String IS_ITEM_DOWNLOADED           ="IS_ITEM_DOWNLOADED";
    public static final String FROM_NOTIFICATION            ="FROM_NOTIFICATION";
    public static final String IS_ITEM_DOWNLOADABLE         ="IS_ITEM_DOWNLOADABLE";
    public static final String IS_CART_READY                ="IS_CART_READY";
    public static final String ITEMS_ADDED                  ="ITEMS_ADDED";
    public static final String GO_TO_PAGE                   ="GO_TO_PAGE";
    public static final String DISCUSSION_TYPE              ="DISCUSSION_TYPE";
    public static final String ITEM                         ="ITEM";
    public static final String ACTION                       ="ACTION";
    public static final String FEED_TYPE                    ="FEED_TYPE";
    public static final String ASSESSMENT_TITLE             ="ASSESSMENT_TITLE";
    /**
     * The value ends in lowercase "id", so reading with "ASSESSMENT_ID" finds nothing stored under
     * this constant.
     */
    public static final String ASSESSMENT_id                ="ASSESSMENT_id";
    public static final String IS_CERTIFICATE                ="IS_CERTIFICATE";
    public static final String COURSE_CREDITS                ="COURSE_CREDITS";
    public static final String IS_CERTIFICATE_ISSUED                ="IS_CERTIFICATE_ISSUED";
    public static final String ALLOW_DISCUSSION              ="ALLOW_DISCUSSION";
    /**
     * The value is spelled exactly "BREAD_CRUM", and a lookup must use the same spelling.
     */
    public static final String BREAD_CRUM              ="BREAD_CRUM";
    public static final String POST_COURSE_PERCENTAGE              ="POST_COURSE_PERCENTAGE";
    public static final String PRE_COURSE_PERCENTAGE              ="PRE_COURSE_PERCENTAGE";
    public static final String TOTAL_TIME_SPENT              ="TOTAL_TIME_SPENT";
    public static final String ALLOW_DOWNLOAD              ="ALLOW_DOWNLOAD";
    /**
     * userEmail and email are different names. Code reading one will not see a value written under
     * the other.
     */
    public static final String userEmail                ="userEmail";
    public static final String SAMPLE_SECTIONS                ="SAMPLE_SECTIONS";
    /**
     * deviceId, model, osversion, androidOptions and phone are lowercase or camel-case despite
     * sitting in this group. For example, osversion is all lowercase, so "osVersion" does not
     * match it.
     */
    public static final String deviceId                ="deviceId";
    public static final String model                ="model";
    public static final String osversion                ="osversion";
    public static final String androidOptions               = "androidOptions";
    public static final String phone                ="phone";
    public static final String IS_FROM_BLOG              ="IS_FROM_BLOG";
    public static final String VALIDITY_TYPE                ="VALIDITY_TYPE";
    public static final String PASS              ="PASS";
    /**
     * no_internet and no_data use lowercase with underscores, and their values are spelled the
     * same way.
     */
    public static final String no_internet              ="no_internet";
    public static final String no_data              ="no_data";

    /**
     * OPEN_COURSE_ITEM and SEEK_TO follow the same rule: each value equals its field name.
     */
    public static final String OPEN_COURSE_ITEM              = "OPEN_COURSE_ITEM";
    public static final String SEEK_TO = "SEEK_TO";

    /**
     * The remaining fields keep that rule, and CIRCLE_ID is the last name defined here.
     */
    public static final String SHOW_PRODUCT_VARIANT_MESSAGE = "SHOW_PRODUCT_VARIANT_MESSAGE";
    public static final String ALLOW_WATER_MARK = "ALLOW_WATER_MARK";

    public static final String CIRCLE_ID = "CIRCLE_ID";
}
