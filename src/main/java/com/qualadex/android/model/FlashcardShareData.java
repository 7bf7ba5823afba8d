/*
 * Share content for a flashcard, filled by Gson from JSON keys that match the field names.
 */
package com.qualadex.android.model;

public class FlashcardShareData {
    public String message_text;
    public String url;
    public String sc;
}
