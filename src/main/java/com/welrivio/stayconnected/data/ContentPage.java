/*
 * Holder for a fetched page's HTML text, read only through getText.
 */
package com.welrivio.stayconnected.data;

/**
 * A content page fetched by id; its text is HTML.
 */
public class ContentPage {

    private String Text;

    public String getText() {
        return Text;
    }
}
