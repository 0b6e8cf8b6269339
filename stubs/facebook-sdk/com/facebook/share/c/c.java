// Stand-in for the Facebook SDK's GameRequestContent (com.facebook:facebook-share, shrunk to com.facebook.share.c.c), not served by Maven Central.
package com.facebook.share.c;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A game request: its text, title, data, and either named recipients or a filter. */
public final class c {
    /** Which users the dialog offers when no recipients are named. */
    public enum d {
        APP_USERS, APP_NON_USERS
    }

    private final String message;
    private final String title;
    private final String data;
    private final List<String> recipients;
    private final d filters;

    private c(c_2 builder) {
        message = builder.message;
        title = builder.title;
        data = builder.data;
        recipients = Collections.unmodifiableList(new ArrayList<>(builder.recipients));
        filters = builder.filters;
    }

    public String a() {
        return message;
    }

    public String b() {
        return title;
    }

    public String c() {
        return data;
    }

    public List<String> d() {
        return recipients;
    }

    public d e() {
        return filters;
    }

    /** Builder (named c_2 since a nested class cannot share the name c). */
    public static final class c_2 {
        private String message;
        private String title;
        private String data;
        private final List<String> recipients = new ArrayList<>();
        private d filters;

        public c_2 b(String message) {
            this.message = message;
            return this;
        }

        public c_2 c(String title) {
            this.title = title;
            return this;
        }

        public c_2 a(String data) {
            this.data = data;
            return this;
        }

        public c_2 a(List<String> recipients) {
            this.recipients.clear();
            if (recipients != null) {
                this.recipients.addAll(recipients);
            }
            return this;
        }

        public c_2 a(d filters) {
            this.filters = filters;
            return this;
        }

        public c a() {
            return new c(this);
        }
    }
}
