/*
 * Records the component attribute of a wp element during a SAX parse; a later wp element
 * overwrites an earlier one.
 */
package com.obnenor.bkrestore.ext;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WallpaperInfoXMLReader extends DefaultHandler {

    private WallpaperInfo info = new WallpaperInfo();

    public WallpaperInfo getWallpaperInfo() {
        return info;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("wp")) {
            info.component = attributes.getValue("component");
        }
    }

    public static class WallpaperInfo {
        public boolean hasWallpaper = false;
        public boolean hasLiveWallpaper = false;
        public String component;
        /**
         * Returns the text before the first slash, so a.b/.C gives a.b; a null component gives
         * null, and a component of just "/" splits into an empty array, whose index error is
         * caught and leaves null.
         */
        public String getPackage() {
            String result = null;
            if(component != null) {
                try {
                    result = component.split("/")[0];
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            return result;
        }
    }

}
