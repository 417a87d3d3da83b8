/*
 * Checks that JsvcLauncher.main runs the main method of the class named in the loader.main system
 * property and passes every argument through, the leading command included.
 */
package com.hikvision.ga.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsvcLauncherTest {

    /** The application JsvcLauncher launches in this test. */
    public static class LaunchedApp {
        public static void main(String[] args) {
            // Writes the arguments to a system property, which is how the test reads back what the
            // launched class received.
            System.setProperty("launched.args", String.join(" ", args));
        }
    }

    @Test
    public void startLaunchesTheLoaderMainClassWithTheArguments() {
        System.setProperty("loader.main", LaunchedApp.class.getName());
        JsvcLauncher.main(new String[] {"start", "--server.port=0"});
        assertEquals("start --server.port=0", System.getProperty("launched.args"));
    }
}
