// Stands in for the small HTML-text builder library the news screens used (no served package was
// identified): builds a string of simple HTML for Html.fromHtml, e.g.
// new HtmlBuilder().font().color(Color.WHITE).text("Hi").close().text(" ") gives
// <font color="#FFFFFF">Hi</font> .
package com.htmlbuilder;

import android.text.TextUtils;

public class HtmlBuilder {

    private final StringBuilder html = new StringBuilder();

    /**
     * Opens a &lt;font&gt; tag; its attributes and text are set on the returned Font, which
     * close() ends.
     */
    public Font font() {
        return new Font(this);
    }

    /**
     * Opens an underline tag; the text that follows is underlined.
     */
    public HtmlBuilder u() {
        html.append("<u>");
        return this;
    }

    /**
     * Appends plain text, HTML-escaped.
     */
    public HtmlBuilder text(String text) {
        html.append(TextUtils.htmlEncode(text));
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    public static class Font {

        private final HtmlBuilder builder;
        private String color;
        private final StringBuilder content = new StringBuilder();

        Font(HtmlBuilder builder) {
            this.builder = builder;
        }

        public Font color(int color) {
            this.color = String.format("#%06X", 0xFFFFFF & color);
            return this;
        }

        public Font text(String text) {
            content.append(TextUtils.htmlEncode(text));
            return this;
        }

        /**
         * Writes the whole font element into the builder and returns the builder.
         */
        public HtmlBuilder close() {
            builder.html.append("<font color=\"").append(color).append("\">").append(content).append("</font>");
            return builder;
        }
    }
}
