/*
 * Exposes the app's single custom permission name as a string constant.
 */
package com.lannoren.rpandbfuneralhome;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lannoren.rpandbfuneralhome.permission.C2D_MESSAGE";
    }
}
