/*
 * Keeps a running set of beacons keyed by their second and third identifiers, drops those whose
 * last detection is more than 3000 old, and returns the rest sorted strongest signal first.
 */
package com.alveno.websdk.beacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.altbeacon.beacon.Beacon;

public class BeaconAnalysis {
    private HashMap<String, Beacon> beaconMap;

    public BeaconAnalysis() {
        beaconMap = new HashMap<>();
    }

    public ArrayList<Beacon> updateBeacon(Collection<Beacon> beacons) {

        for (Beacon beacon : beacons) {
            // A later sighting of the same id2/id3 pair replaces the earlier one, so each pair
            // appears once.
            String key = beacon.getId2() + "_" + beacon.getId3();
            beaconMap.put(key, beacon);
        }
        long now_time = new Date().getTime();
        Iterator<Map.Entry<String, Beacon>> iterator = beaconMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Beacon value = iterator.next().getValue();
            // Entries from earlier calls are checked too, so a beacon no longer reported ages out
            // here.
            if (now_time - value.getLastCycleDetectionTimestamp() > 3000) {
                iterator.remove();
            }
        }
        ArrayList<Beacon> values = new ArrayList<>(beaconMap.values());
        Collections.sort(values, new Comparator<Beacon>() {
            @Override
            public int compare(Beacon o1, Beacon o2) {
                // Descending RSSI: e.g. -60 sorts before -75.
                return o1.getRssi() == o2.getRssi() ? 0 : (o1.getRssi() > o2.getRssi()) ? -1 : 1;
            }
        });
        return values;
    }
}
