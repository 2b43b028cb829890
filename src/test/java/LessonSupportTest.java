/*
 * Drives a fresh game from the main menu into the first lesson, then opens the lesson pause menu
 * with the left soft key. It checks that the preselected support row hands the support address to
 * the host while the game stays in state 28. listen starts before toMainMenu boots the game, so
 * the later request is recorded as index 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The support entry of the lesson pause menu (state 28, screen 88): row 136, label 545, the first row
 * of menu 134 (the one with URL-SUPPORT). Choosing it hands the URL to the host with platformRequest.
 */
public class LessonSupportTest {
    @Test
    public void lessonPauseMenuSupportHandsTheUrlToTheHost() {
        HostRequests.listen();
        PortalTest.toMainMenu();
        // Four presses down from quick game reach the lessons row, 95.
        for (int i = 0; i < 4; i++) {
            Host.key(Host.DOWN);
        }
        assertEquals("lessons", 95, Peek.selectedRow());
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        assertEquals("first lesson set", 53, Peek.i("screenId"));
        Host.key(Host.FIRE);
        assertTrue("lesson", Host.waitState(34, 20000));
        Host.frames(5);
        Host.key(Host.LSK);
        assertTrue("lesson pause menu", Host.waitState(28, 2000));
        Host.frames(3);
        assertEquals(134, Peek.menuRow());
        assertEquals("support", 136, Peek.selectedRow());
        assertEquals(545, ((short[][]) Peek.get("menuTable"))[136][1]);
        Host.key(Host.FIRE);
        assertEquals("http://localhost:8080/support", HostRequests.url(0, 2000));
        assertEquals(28, GameBase.currentState);
    }
}
