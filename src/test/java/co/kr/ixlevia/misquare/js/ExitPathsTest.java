/*
 * runScenario starts a second java process on the same class path that runs ExitScenarios through
 * JUnitCore, with the scenario chosen by a system property. It expects exit code 255 and no "still
 * running" line, meaning the app ended the process before the scenario returned; each test then
 * checks the line the shutdown hook printed.
 */
package co.kr.ixlevia.misquare.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/** The platform-denied and CloseMDM paths end the process, so each runs in a JVM of its own. */
public class ExitPathsTest {

    private static String runScenario(String scenario) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "-Drobolectric.usePreinstrumentedJars=false",
                "-Dscenario=" + scenario, "org.junit.runner.JUnitCore", ExitScenarios.class.getName())
                .redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[8192];
        // The output is drained to its end before waitFor, so the child cannot stall on a full
        // pipe.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        // The full output is the failure message, showing what the child printed.
        assertEquals(out.toString(), 255, p.waitFor());
        assertFalse(out.toString().contains("still running"));
        return out.toString();
    }

    @Test
    public void deniedPlatformEndsTheApp() throws Exception {
        String out = runScenario("platformDenied");
        assertTrue(out, out.contains("at exit: finishing=true tempLeft=true"));
    }

    @Test
    public void closeMdmCleansUpAndEndsTheApp() throws Exception {
        String out = runScenario("closeMdm");
        assertTrue(out, out.contains("at exit: finishing=true tempLeft=false"));
    }
}
