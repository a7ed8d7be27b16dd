/*
 * SAX handler that turns each package element into an ApkPackage, pairing the name attribute with
 * an APK file name taken from codePath, and collects them in a PackagesInfo.
 */
package com.obnenor.bkrestore.xml;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PackagesXMLHandler extends DefaultHandler{
	
	private PackagesInfo pi;
	
	public PackagesXMLHandler(){
		pi = new PackagesInfo();
	}
	
	public PackagesInfo getPackagesInfo(){
		return pi;
	}
	
	@Override
    public void startElement(String uri, String localName, String qName,
            Attributes att) throws SAXException {
		if(localName.equalsIgnoreCase("package")){
			String pkg = att.getValue("name");
			String path = att.getValue("codePath");
			// The file name is the last path segment, e.g. /data/app/com.x-1.apk gives
			// com.x-1.apk.
			String apk = path.substring(path.lastIndexOf('/')+1);
			if(path.startsWith("/mnt/asec/")){
				// For ASEC paths the /pkg.apk suffix is dropped and the container directory name
				// gets .asec, e.g. /mnt/asec/com.x-1/pkg.apk gives com.x-1.asec.
				String temp = path.replace("/pkg.apk", "");
				apk = temp.substring(temp.lastIndexOf('/')+1)+".asec";
			}
			pi.addPackage(new ApkPackage(pkg, apk));
		}
	}
	
	public static class PackagesInfo{
		private List<ApkPackage> pkgs;
		
		public PackagesInfo(){
			pkgs = new ArrayList<PackagesXMLHandler.ApkPackage>();
		}
		
		public void addPackage(ApkPackage pkg){
			pkgs.add(pkg);
		}
		
		public List<ApkPackage> getPackages(){
			return pkgs;
		}
	}
	
	public static class ApkPackage{
		public ApkPackage(String pkg, String apk){
			this.pkg = pkg;
			this.apk = apk;
		}
		public String pkg;
		public String apk;
	}

}
