package com.obnenor.bkrestore.data.type;

public class WifiAccessPoint {
	public String data;
	public boolean restore = true;

	public WifiAccessPoint(String data) {
		this.data = data;
	}

	public String getSSID() {
		String[] splits = data.split("\n");
		for (String s : splits) {
			if (s.contains("ssid=")) {
				// Text between the first and last double quote: ssid="Home" gives Home; a line
				// without two quotes (hex form) gives the raw value after ssid=.
				int first = s.indexOf('\"');
				int last = s.lastIndexOf('\"');
				if (first < last) {
					return s.substring(first + 1, last);
				}
				return s.substring(s.indexOf("ssid=") + 5).trim();
			}
		}
		return data;
	}
}
