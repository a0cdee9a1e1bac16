/*
 * Holds the app's custom permission name as a compile-time constant.
 */
package jp.co.jalmevik.crosssummoner;

public final  class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.co.jalmevik.crosssummoner.permission.C2D_MESSAGE";
    }
}
