/*
 * Converts HTML markup to its plain text using Jsoup.
 */
package it.tnx.commons;

import org.jsoup.Jsoup;

public class su {

    public static String html2text(String html) {
        return Jsoup.parse(html).text();
    }
}
