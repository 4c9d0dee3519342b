/*
 * Holds the app's C2D_MESSAGE permission name as a nested string constant.
 */
package eu.renmetra.prorecord;

public final class Manifest {   
    public static final class permission {
        public static final String C2D_MESSAGE="eu.renmetra.prorecord.permission.C2D_MESSAGE";
    }
}
