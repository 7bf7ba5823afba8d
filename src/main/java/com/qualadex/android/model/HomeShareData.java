/*
 * Content and timing of the home share message, filled by Gson. Its delays are in days, while
 * UserAsset's last-shown time is in seconds.
 */
package com.qualadex.android.model;

public class HomeShareData {
    public String title;
    public String text;
    public String button_text;
    public String message_text;
    public String url;
    public String sc;
    /** Days after the free purchase before the message is first shown. */
    public int message_delay;
    /** Days before the message is shown again. */
    public int message_interval;
    public int attachment_id;
}
