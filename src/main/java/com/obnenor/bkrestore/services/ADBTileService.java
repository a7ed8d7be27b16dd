/*
 * Quick Settings tile that switches ADB over Wi-Fi on and off and shows whether it is running.
 * Each handler reads Util.isADBWifiRunning(), sets the tile's state, label and icon, then calls
 * updateTile() to apply them. Only onClick starts or stops the service and the notification;
 * onTileAdded and onStartListening just refresh the display.
 */
package com.obnenor.bkrestore.services;

import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.util.ADBWifiPrefs;
import com.obnenor.bkrestore.util.Util;

public class ADBTileService extends TileService {

    @Override
    public void onClick() {
        super.onClick();
        Tile t = getQsTile();
        if (Util.isADBWifiRunning()) {
            t.setState(Tile.STATE_INACTIVE);
            t.setLabel("ADB Over WiFi");
            t.setIcon(Icon.createWithResource(this, R.drawable.ic_adb_wifi));
            Util.stopADBWifi();
            ADBWifiPrefs.clearNotification(this);
        } else {
            t.setState(Tile.STATE_ACTIVE);
            t.setIcon(Icon.createWithResource(this, R.drawable.ic_adb_wifi));
            t.setLabel("" + Util.getIPAddress() + ":" + ADBWifiPrefs.getPort(this));
            Util.startADBWifi(this);
            // The notification is shown only when the preference allows it, but stopping always
            // clears it.
            if (ADBWifiPrefs.shouldShowNotification(this))
                ADBWifiPrefs.showNotification(this);
        }
        t.updateTile();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        Tile t = getQsTile();
        // getQsTile() can return null here, so the handler exits without touching the tile.
        if (t == null)
            return;
        if (Util.isADBWifiRunning()) {
            t.setState(Tile.STATE_ACTIVE);
            // Unlike the other handlers, this label holds the IP address without the port.
            t.setLabel(Util.getIPAddress());
        } else {
            t.setState(Tile.STATE_INACTIVE);
            t.setLabel("ADB Over WiFi");
        }
        t.setIcon(Icon.createWithResource(this, R.drawable.ic_adb_wifi));
        t.updateTile();
    }


    @Override
    public void onTileRemoved() {
        super.onTileRemoved();

    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        Tile t = getQsTile();
        // This runs each time the tile becomes visible, so the display picks up changes made
        // outside the tile.
        if (Util.isADBWifiRunning()) {
            t.setState(Tile.STATE_ACTIVE);
            t.setLabel("" + Util.getIPAddress() + ":" + ADBWifiPrefs.getPort(this));
        } else {
            t.setState(Tile.STATE_INACTIVE);
            t.setLabel("ADB Over WiFi");
        }
        t.updateTile();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }
}
