// Stand-in for the privacy-compliance library's PrivacyProxyResolver (not served by any registry): passes to the
// ContentResolver.
package com.yl.lib.privacy_proxy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

public class PrivacyProxyResolver {
    public static class Proxy {
        public static Uri insert(ContentResolver resolver, Uri uri, ContentValues values) {
            return resolver.insert(uri, values);
        }
    }
}
