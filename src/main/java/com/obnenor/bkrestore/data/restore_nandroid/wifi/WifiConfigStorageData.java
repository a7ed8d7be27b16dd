package com.obnenor.bkrestore.data.restore_nandroid.wifi;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * One WifiConfiguration of a WifiConfigStore.xml (Android 8 and later): its SSID string.
 */
public class WifiConfigStorageData implements WifiNetwork {
    private final String ssid;

    public WifiConfigStorageData(String ssid) {
        this.ssid = ssid;
    }

    /**
     * One entry per WifiConfiguration element, in file order.
     */
    public static List<WifiConfigStorageData> read(File xml) throws IOException, XmlPullParserException {
        List<WifiConfigStorageData> networks = new ArrayList<>();
        try (Reader in = new FileReader(xml)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in);
            String ssid = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("string")
                        && "SSID".equals(parser.getAttributeValue(null, "name"))) {
                    ssid = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("WifiConfiguration")) {
                    networks.add(new WifiConfigStorageData(ssid));
                    ssid = null;
                }
            }
        }
        return networks;
    }

    /**
     * The SSID without its quotes; an SSID stored as hex has none and is returned as it is.
     */
    public String getSSID() {
        if (ssid == null) return "<No SSID>";
        return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }
}
