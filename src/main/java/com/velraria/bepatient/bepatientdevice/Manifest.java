/*
 * Holds one permission name as a string constant inside a nested permission class.
 */
package com.velraria.bepatient.bepatientdevice;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.velraria.bepatient.bepatientdevice.permission.C2D_MESSAGE";
    }
}
