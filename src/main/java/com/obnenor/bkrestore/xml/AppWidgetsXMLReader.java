/*
 * SAX handler that gathers p, h and g elements, matched by local name ignoring case, into one
 * AppWidgetInfo that getData returns after parsing.
 */
package com.obnenor.bkrestore.xml;

import com.obnenor.bkrestore.data.AppWidgetInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppWidgetsXMLReader extends DefaultHandler{

	private AppWidgetInfo nfo;
	/**
	 * Counts h elements so each one gets its zero-based order in the document.
	 */
	private int pos=0;
	
	public AppWidgetsXMLReader(){
		nfo = new AppWidgetInfo();
	}

	public AppWidgetInfo getData() {
		return nfo;
	} 
	
    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes att) throws SAXException {

        if (localName.equalsIgnoreCase("p")){
        	AppWidgetInfo.P wdgt = new AppWidgetInfo.P();
        	wdgt.pkg = att.getValue("pkg");
        	wdgt.cl = att.getValue("cl");
        	nfo.add(wdgt);
        }else if(localName.equalsIgnoreCase("h")){
        	AppWidgetInfo.H h = new AppWidgetInfo.H();
        	h.id = att.getValue("id");
        	h.pkg = att.getValue("pkg");
        	// The first h element gets position 0, the next 1, and so on; p and g elements do not
        	// advance the count.
        	h.position = pos;
        	nfo.add(h);
        	pos++;
        }else if (localName.equalsIgnoreCase("g")){
        	AppWidgetInfo.G g = new AppWidgetInfo.G();
        	g.h = att.getValue("h");
        	g.id = att.getValue("id");
        	g.p = att.getValue("p");
        	nfo.add(g);
        }

    }
}
