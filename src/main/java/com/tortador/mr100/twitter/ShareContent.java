package com.tortador.mr100.twitter;

/**
 * The text of a tweet and the path of the file that goes with it.
 */
public class ShareContent {
    private final String text;
    private final String path;

    public ShareContent(String text, String path) {
        this.text = text;
        this.path = path;
    }

    public String getText() {
        return text;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "ShareContent{text='" + text + "', path='" + path + "'}";
    }
}
