// Stand-in for the privacy-compliance library's PrivacyFileInputStream (not served by any registry): a plain
// FileInputStream; the int argument of the library's two-argument form changes nothing here.
package com.yl.lib.privacy_replace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class PrivacyFileInputStream extends FileInputStream {
    public PrivacyFileInputStream(File file) throws FileNotFoundException {
        super(file);
    }

    public PrivacyFileInputStream(File file, int flag) throws FileNotFoundException {
        super(file);
    }

    public PrivacyFileInputStream(String name) throws FileNotFoundException {
        super(name);
    }
}
