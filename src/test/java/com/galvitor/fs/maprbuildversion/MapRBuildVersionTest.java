/*
 * Checks that the build version id contains the plain build version as a space-delimited word.
 */
package com.galvitor.fs.maprbuildversion;

import org.junit.Test;

import static org.junit.Assert.*;

public class MapRBuildVersionTest {
    @Test
    public void idEmbedsTheVersion() {
        assertTrue(MapRBuildVersion.getMapRBuildVersionId().contains(" " + MapRBuildVersion.getMapRBuildVersion() + " "));
    }
}
