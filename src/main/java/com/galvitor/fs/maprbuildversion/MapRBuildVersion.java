/*
 * Holds two fixed build-version strings, a bare version and an Id-marked form that repeats it with
 * an extra token, returned unchanged by two static getters.
 */
package com.galvitor.fs.maprbuildversion;

public class MapRBuildVersion {
    public static final String maprBuildVersion = "7.10.0.19.20260729040056.GA";
    public static final String maprBuildVersionId = "$Id: mapr-version: 7.10.0.19.20260729040056.GA 15bdb3d6cfb8bd0f4d308b50479a70786f1ca1e3 $";

    public static String getMapRBuildVersion()    { return maprBuildVersion;    }
    public static String getMapRBuildVersionId()  { return maprBuildVersionId; }
}
