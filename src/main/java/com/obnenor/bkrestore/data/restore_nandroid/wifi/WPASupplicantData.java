/*
 * Wraps the raw text of one network block from a wpa_supplicant configuration. read splits a file
 * into these blocks line by line, and getSSID pulls the quoted SSID out of a block's text when
 * asked.
 */
package com.obnenor.bkrestore.data.restore_nandroid.wifi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WPASupplicantData implements WifiNetwork {
    public String data;

    public WPASupplicantData(String data){
        this.data = data;
    }

    /**
     * One entry per "network={" ... "}" block of a wpa_supplicant.conf, in file order.
     */
    public static List<WPASupplicantData> read(File conf) throws IOException {
        List<WPASupplicantData> networks = new ArrayList<>();
        StringBuilder block = null;
        try (BufferedReader br = new BufferedReader(new FileReader(conf))) {
            String line;
            while ((line = br.readLine()) != null) {
                // The start test runs before the null check so that a network={ line opens a
                // block. A second opening line before the closing brace restarts the block, and a
                // block never closed by a lone } is dropped.
                if (line.trim().startsWith("network={")) block = new StringBuilder();
                if (block == null) continue;
                block.append(line).append('\n');
                if (line.trim().equals("}")) {
                    networks.add(new WPASupplicantData(block.toString()));
                    block = null;
                }
            }
        }
        return networks;
    }

    public String getSSID() {
        String[] lines = data.split("\n");
        for (String line : lines) {
            int ssidStart = line.indexOf("ssid=\"");
            if(ssidStart > -1){
                // Takes the text between the first and last double quote on the line, so
                // ssid="a"b" yields a"b.
                int startIndex = line.indexOf('"');
                int endIndex = line.lastIndexOf('"');
                return line.substring(startIndex + 1, endIndex);
            }
        }
        return "<No SSID>";
    }
}
