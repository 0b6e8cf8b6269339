// Stand-in for the Facebook SDK's HttpMethod (com.facebook:facebook-core, shrunk to com.facebook.r0), not served by Maven Central.
package com.facebook;

public enum r0 {
    GET, POST, DELETE
}
