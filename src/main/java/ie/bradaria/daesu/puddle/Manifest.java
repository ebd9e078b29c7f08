/*
 * Defines the app's C2D_MESSAGE permission name as a constant.
 */
package ie.bradaria.daesu.puddle;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ie.bradaria.daesu.puddle.permission.C2D_MESSAGE";
    }
}
