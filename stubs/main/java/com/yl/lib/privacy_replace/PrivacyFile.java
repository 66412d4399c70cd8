// Stand-in for the privacy-compliance library's PrivacyFile (not served by any registry): a plain java.io.File.
package com.yl.lib.privacy_replace;

import java.io.File;

public class PrivacyFile extends File {
    public PrivacyFile(String pathname) {
        super(pathname);
    }

    public PrivacyFile(String parent, String child) {
        super(parent, child);
    }

    public PrivacyFile(File parent, String child) {
        super(parent, child);
    }
}
