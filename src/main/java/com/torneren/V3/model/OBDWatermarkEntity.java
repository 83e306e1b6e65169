/*
 * Keeps the latest OBD readings for the video overlay and updates them from the dashcam's
 * name/value pairs. One entity is reused, and each push overwrites only the readings it carries,
 * so a reading missing from a push keeps its old value.
 */
package com.torneren.V3.model;

import java.util.List;

/**
 * The OBD readings the recorder shows over the video: vehicle speed DS (km/h) and engine speed ES
 * (rpm). The dashcam pushes them (41076) as a JSON array of {@link CDRObdObject} name/value pairs.
 */
public class OBDWatermarkEntity {

    /** Vehicle speed, km/h. */
    public double DS;
    /** Engine speed, rpm. */
    public float ES;

    /** Copies the readings it knows from the list into the entity; others keep their value. */
    public static void createOBDEntity(List<CDRObdObject> objects, OBDWatermarkEntity into) {
        // A null list or a null target changes nothing.
        if (objects == null || into == null) return;
        // When a name appears twice in one list, the later pair wins.
        for (CDRObdObject object : objects) {
            // Entries without a name are skipped. Names match case-sensitively, and unknown names
            // are ignored.
            if (object == null || object.getName() == null) continue;
            try {
                if ("DS".equals(object.getName())) {
                    // Spaces are trimmed first, so " 62 " gives DS 62.0. A null value throws
                    // NullPointerException inside trim, and the catch below takes it.
                    into.DS = Double.parseDouble(object.getValue().trim());
                } else if ("ES".equals(object.getName())) {
                    into.ES = Float.parseFloat(object.getValue().trim());
                }
            } catch (NumberFormatException | NullPointerException e) {
                // An unreadable value leaves the last reading in place.
            }
        }
    }

    /** One reading of the device's OBD push, e.g. {"name":"DS","value":"62"}. */
    public static class CDRObdObject {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
