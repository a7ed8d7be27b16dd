/*
 * SAX handler that stores the component attribute of a wp element in a WallpaperInfo, which also
 * holds wallpaper flags and backup items for callers to fill.
 */
package com.obnenor.bkrestore.xml;

import com.obnenor.bkrestore.data.BackupItem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WallpaperInfoXMLReader extends DefaultHandler{

	private WallpaperInfo nfo;
	
	public WallpaperInfoXMLReader(){
		nfo = new WallpaperInfo();
	}
	
	public WallpaperInfo getWallpaperInfo(){
		return nfo;
	}

	
	@Override
    public void startElement(String uri, String localName, String qName,
            Attributes att) throws SAXException {

        if (localName.equalsIgnoreCase("wp")) {
        	// If several wp elements appear, the last one's component is kept.
        	nfo.component = att.getValue("component");
        }
    }
	
	    public static class WallpaperInfo{
    	
    	public BackupItem wallpaper_file;
    	public BackupItem wallpaper_info_xml;
    	public boolean hasLiveWallpaper = false;
    	public boolean hasWallpaper = false;
    	public String component;
    	
    	public WallpaperInfo(){
    		
    	}
    	
    	/**
    	 * Returns the text before the first '/' of component, e.g. com.x/.LiveService gives com.x,
    	 * or null when no component was read.
    	 */
    	public String getPackage(){
    		String pkg_name = null;
    		if(component!=null){
    			try {
					pkg_name = component.split("/")[0];
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    		return pkg_name;
    	}
    }

}
