/*
 * Collects, during a SAX parse of package elements, the file names of the packages that needApk
 * accepts. A package is accepted if it is the launcher at index selected, a widget package tied to
 * that index, or the wp package, each compared ignoring case.
 */
package com.obnenor.bkrestore.ext;

import com.obnenor.bkrestore.data.AppWidgetInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RestoreHomePackagesXMLHandler extends DefaultHandler {

    private AppWidgetInfo info;

    private int selected;

    private String wp;

    private List<String> names = new ArrayList<String>();

    public RestoreHomePackagesXMLHandler(AppWidgetInfo info, int selected, String wp) {
        super();
        this.info = info;
        this.selected = selected;
        this.wp = wp;
    }

    public List<String> getNames() {
        return names;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("package")) {
            String pkg = attributes.getValue("name");
            if (needApk(pkg)) {
                String codePath = attributes.getValue("codePath");
                // Keeps only what follows the last slash, so a codePath of /data/app/x-1 yields
                // x-1; with no slash, lastIndexOf gives -1 and the whole string is kept.
                String name = codePath.substring(codePath.lastIndexOf('/') + 1);
                names.add(name);
            }
        }
    }

    private boolean needApk(String pkg) {
        if (info != null) {
            if (pkg.equalsIgnoreCase(info.getLaunchers().get(selected).pkg)) {
                return true;
            }
            for (AppWidgetInfo.G g : info.getWidgetsInfo()) {
                // selected is turned into its decimal text, so with selected 2 only entries whose
                // h is "2" count; g.p must then hold a decimal index into getWidgets, since
                // Integer.parseInt throws otherwise.
                if (g.h.equalsIgnoreCase(selected + "")) {
                    if (g.p != null) {
                        AppWidgetInfo.P p = info.getWidgets().get(Integer.parseInt(g.p));
                        if (pkg.equalsIgnoreCase(p.pkg)) {
                            return true;
                        }
                    }
                }
            }
        }
        if (wp != null) {
            if (wp.equalsIgnoreCase(pkg)) {
                return true;
            }
        }
        return false;
    }
}
