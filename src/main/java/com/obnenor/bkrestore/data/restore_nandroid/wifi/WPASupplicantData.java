package com.obnenor.bkrestore.data.restore_nandroid.wifi;

public class WPASupplicantData {
    public String data;

    public WPASupplicantData(String data){
        this.data = data;
    }

    public String getSSID() {
        // Returns the text between the first and last double quote on the first line that contains
        // ssid=". For example, ssid="Home" gives Home. data must not be null.
        String[] lines = data.split("\n");
        for (String line : lines) {
            int ssidStart = line.indexOf("ssid=\"");
            if(ssidStart > -1){
                int startIndex = line.indexOf('"');
                int endIndex = line.lastIndexOf('"');
                return line.substring(startIndex + 1, endIndex);
            }
        }
        // Returned when no line contains ssid=".
        return "<No SSID>";
    }
}
