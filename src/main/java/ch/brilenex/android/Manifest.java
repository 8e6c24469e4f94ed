package ch.brilenex.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission used by C2DM
         */
        public static final String C2D_MESSAGE="ch.brilenex.android.permission.C2D_MESSAGE";
    }
}
