// Stand-in for Facebook Audience Network AdSettings: no Facebook ads run here, so the data processing options are ignored.
package com.facebook.ads;

public class AdSettings {
    public static void setDataProcessingOptions(String[] options) {
    }
}
