/*
 * SAX handler that picks the item elements of a file-system cache that lie under a base path at
 * one given level. Each match becomes a BackupItem filled from the element's attributes and goes
 * into dirs or fls by its isdir flag.
 */
package com.obnenor.bkrestore.xml;

import com.obnenor.bkrestore.data.BackupItem;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TarFileSystemCacheXMLReader extends DefaultHandler{
	public List<BackupItem> fls;
	public List<BackupItem> dirs;
	
	private String base;
	private String lvl;
	
	public TarFileSystemCacheXMLReader(String path, int level){
		base = path;
		// The level is kept as a string so it can be compared directly with the lvl attribute.
		lvl = level + "";
		fls = new ArrayList<BackupItem>();
		dirs = new ArrayList<BackupItem>();
	}
	
	
	@Override
    public void startElement(String uri, String localName, String qName,
            Attributes att) throws SAXException {

        if (localName.equalsIgnoreCase("item")) {

            String level = att.getValue("lvl");
            String path = att.getValue("path");
            // An item is kept only if its path starts with base and its lvl equals the requested
            // level, e.g. base /data/ and level 2 keep path /data/app with lvl 2 but skip the same
            // path with lvl 3.
            if(path.startsWith(base) && lvl.equalsIgnoreCase(level)){
            	BackupItem itm = new BackupItem();
            	itm.path = path;
            	itm.lvl = Integer.parseInt(level);
            	itm.date = att.getValue("date");
            	itm.isDir = Boolean.parseBoolean(att.getValue("isdir"));
            	itm.realPath = att.getValue("realpath");
            	itm.archivePath = att.getValue("archivepath");
            	itm.parent_file_path = att.getValue("parentfilepath");
            	itm.rawSize = att.getValue("rawsize");
            	
            	if(itm.isDir){
            		dirs.add(itm);
            	}else{
            		fls.add(itm);
            	}
            }
        }

    }
}
