/*
 * Collects the attributes of every p, h and g element met during a SAX parse into one
 * AppWidgetInfo, which the caller reads through getData once parsing ends. Element names are
 * matched on localName ignoring case, and all other elements are skipped.
 */
package com.obnenor.bkrestore.ext;

import com.obnenor.bkrestore.data.AppWidgetInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppWidgetsXMLReader extends DefaultHandler {

    /**
     * Created with the handler, so parsing twice with one instance adds both documents' entries to
     * the same object.
     */
    private AppWidgetInfo info = new AppWidgetInfo();

    public AppWidgetInfo getData() {
        return info;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("p")) {
            AppWidgetInfo.P p = new AppWidgetInfo.P();
            p.pkg = attributes.getValue("pkg");
            p.cl = attributes.getValue("cl");
            info.add(p);
        } else if (localName.equalsIgnoreCase("h")) {
            AppWidgetInfo.H h = new AppWidgetInfo.H();
            h.id = attributes.getValue("id");
            h.pkg = attributes.getValue("pkg");
            info.add(h);
        } else if (localName.equalsIgnoreCase("g")) {
            AppWidgetInfo.G g = new AppWidgetInfo.G();
            g.h = attributes.getValue("h");
            g.id = attributes.getValue("id");
            g.p = attributes.getValue("p");
            info.add(g);
        }
    }

}
