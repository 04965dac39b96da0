/*
 * Holds one line of chat history: the sender, the text and an item id, with helpers that build the
 * sender prefix and a readable description. Equality and hashing both use these three fields, so
 * entries behave as map keys or set members as long as setItemId is not called after insertion.
 */
package com.evdedex.mobile.android.model;

import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;

/**
 * class that represents a chat history messages.
 */
public class ChatEntry {

    public static final String SYSTEM_MSG = "System";
    /**
     * Resolved once, when the class loads, from the localized label key; isFromUser compares the
     * sender against this value.
     */
    public static final String FROM_USER_MSG = LocalizedStringsHandler.getStringMsg("ChatView.LocalNameLabelStr");

    private final String from;
    private final String text;

    private String itemId;

    /**
     * The id is the current time in milliseconds, so two entries created in the same millisecond
     * get the same id.
     */
    public ChatEntry(String text, String from) {
        this(text, from, String.valueOf(System.currentTimeMillis()));
    }

    public ChatEntry(String text, String from, String itemId) {
        this.from = from;
        this.text = text;
        this.itemId = itemId;
    }

    public String getText() {
        return text;
    }

    public boolean isFromUser() {
        return FROM_USER_MSG.equals(from);
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Gives an empty prefix for system lines and "name: " otherwise; for example, sender "Agent"
     * yields "Agent: ", and a null sender yields "null: ".
     */
    public String getFromMsg() {
        return (SYSTEM_MSG.equals(from)) ? "" : from + ": ";
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) result = true;
        else if (!(o instanceof ChatEntry)) result = false;
        else {
            ChatEntry chatEntry = (ChatEntry) o;

            if (from != null ? !from.equals(chatEntry.from) : chatEntry.from != null) result = false;
            else if (itemId != null ? !itemId.equals(chatEntry.itemId) : chatEntry.itemId != null) result = false;
            else result = !(text != null ? !text.equals(chatEntry.text) : chatEntry.text != null);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, using the usual 31 multiplier and 0 for
        // null, so equal entries hash alike.
        int result = (from != null ? from.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (itemId != null ? itemId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ChatEntry{" +
                "from='" + from + '\'' +
                ", text='" + text + '\'' +
                ", itemId='" + itemId + '\'' +
                '}';
    }

    public String getContentDescription() {
        return (getFromMsg() == null ? "" : "from " + getFrom() + ": ") + text + "\n";
    }
}
