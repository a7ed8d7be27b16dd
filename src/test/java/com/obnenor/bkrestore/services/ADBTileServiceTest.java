/*
 * Checks ADBTileService from both sides: the package must expose it the way Quick Settings finds
 * tiles, and each click must toggle ADB over Wi-Fi through Util and update the tile's state and
 * label to match.
 */
package com.obnenor.bkrestore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.obnenor.bkrestore.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADBTileServiceTest {
    @Test
    public void quickSettingsFindsTheTileAndItsClickTogglesAdbOverWifi() {
        // System UI finds tiles by this action and binds only those guarded by its permission.
        List<ResolveInfo> tiles = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent(TileService.ACTION_QS_TILE), 0);
        assertEquals(1, tiles.size());
        assertEquals(ADBTileService.class.getName(), tiles.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_QUICK_SETTINGS_TILE, tiles.get(0).serviceInfo.permission);

        // Stops ADB over Wi-Fi first, so the first click always starts it whatever state an
        // earlier run left.
        Util.stopADBWifi();
        ADBTileService tile = Robolectric.setupService(ADBTileService.class);
        tile.onTileAdded();
        tile.onClick();
        assertTrue(Util.isADBWifiRunning());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // While active, the label shows the device's IP address with port 5555.
        assertEquals(Util.getIPAddress() + ":5555", tile.getQsTile().getLabel());
        tile.onClick();
        assertFalse(Util.isADBWifiRunning());
        // The second click stops it, and the tile goes back to inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }
}
