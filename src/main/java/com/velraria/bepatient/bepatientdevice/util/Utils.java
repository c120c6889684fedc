/*
 * Helpers for measurement display and device metadata. One method shows exactly one of two views,
 * based on the stored displayMeasuresInExtra flag. Two enums map measurement keys to units and
 * indexes, and device models to discovery keys and labels.
 */
package com.velraria.bepatient.bepatientdevice.util;

import android.content.Context;
import android.view.View;

import java.util.HashMap;

public class Utils {

    public static void CheckDisplayMeasures(Context context, View currentView, View nextView) {
        String showMeasurement = SPManager.getData(context, "displayMeasuresInExtra");
        // Boolean.valueOf is true only for "true" in any letter case, so a missing or other value
        // shows nextView and hides currentView. The two views always get opposite states.
        currentView.setVisibility(Boolean.valueOf(showMeasurement) ? View.VISIBLE : View.GONE);
        nextView.setVisibility(!Boolean.valueOf(showMeasurement) ? View.VISIBLE : View.GONE);
    }

    /**
     * Measurement types with their key, unit and index.
     */
    public enum UnitType {
        SYS("systolicpressure","mmperhg",0), DIA("diastolicpressure","mmperhg",1), Pulse("heartrate","bpm",2),BloodOxygen("spo2","SpO2",3), Calorie("calories","kcal",4), Steps("steps","steps",5),
        Weight("weight","kg",6), Respiration("respiratoryrate","cyclespermn",7), Temperature("temperature","celsius",8), Posture("posture","",9), Distance("distance","meters",10) ;

        /**
         * Filled once in the static block after all constants exist, keyed by the lowercase type
         * string. getEnum returns null for a key not listed, such as "SYS" instead of
         * "systolicpressure".
         */
        private static HashMap<String, UnitType> _map = new HashMap<String, UnitType>();

        private final String _key;
        private final String _unit;
        private final int _index;

        static {
            for(UnitType u : UnitType.values()) {
                _map.put(u.getType(), u);
            }
        }

        private UnitType(String key, String unit, int index) {
            _key = key;
            this._unit = unit;
            _index = index;
        }

        public String getType() {
            return  _key;
        }
        public String getUnit() {
            return _unit;
        }

        public int getIndex(){
            return  this._index;
        }

        public static UnitType getEnum(String key) {
            return _map.get(key);
        }
    }

    /**
     * Defines the discovery key associated to each device.
     */
    public enum Devices {
        hs2(0x00020000L, "weight scale"),
        hs4s(0x10000000L, "weight scale"),
        hs3(0x08000000L, "weight scale" ),
        bp550bt(0x00000080L, "blood pressure"),
        bp5(0x02000000L, "blood pressure"),
        po3(0x00000008L, "oximeter"),
        shine2(0x00000001L, "activity tracker");

        private final long _discoveryKey;
        private final String _name;

        Devices(long discoveryKey, String displayName) {
            _discoveryKey = discoveryKey;
            _name = displayName;
        }

        public long getDiscoveryKey() {
            // Both weight scales are discovered with the combined key
            if (this.equals(Devices.hs4s) || this.equals(Devices.hs2)) {
                // Both scale models report the sum of their two keys: 0x00020000 + 0x10000000 =
                // 0x10020000. Because the bits do not overlap, this equals their bitwise OR. hs3
                // keeps its own key.
                return Devices.hs2._discoveryKey + Devices.hs4s._discoveryKey;
            } else {
                return _discoveryKey;
            }
        }
        public String getDeviceName() {
            return _name;
        }
    }
}
