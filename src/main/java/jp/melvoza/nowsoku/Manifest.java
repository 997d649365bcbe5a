/*
 * Holds this app's custom permission name as a constant.
 */
package jp.melvoza.nowsoku;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "jp.melvoza.nowsoku.permission.C2D_MESSAGE";
    }
}
