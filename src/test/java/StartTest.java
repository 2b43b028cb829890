import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up: GloftTHM2 shows the splash of state 3, then the language choice. */
public class StartTest {
    @Test
    public void startsWithSplashThenLanguageChoice() {
        Host.boot();
        assertTrue("splash", Host.waitState(3, 10000));
        assertTrue("language choice", Host.waitState(46, 15000));
    }
}
