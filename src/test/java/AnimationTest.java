/*
 * Drives a quick game until its first round title appears, then checks two things by reading the
 * game's statics through TablePlay. First, slidePos must rise above 1 while confirmed is 1, and
 * confirmed must fall back to 0. Second, at least one of the table's animation players must show a
 * different frame within 300 frames.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sprites and animations at the table (issue 6): the sliding round title runs out and back, and the
 * table's animation players advance their frames through the game loop.
 */
public class AnimationTest {
    @Test
    public void roundTitleSlidesAndTableAnimationsAdvance() {
        TablePlay.toMainMenu();
        TablePlay.openQuickGame();
        Host.key(Host.DOWN);
        TablePlay.startQuickGame(6);

        // A street's title slides in: slidePos climbs while confirmed, then the title slides out.
        long end = System.currentTimeMillis() + 60000;
        while (TablePlay.num("confirmed") == 0 && System.currentTimeMillis() < end) {
            Host.frames(1);
        }
        assertTrue("a round title started", TablePlay.num("confirmed") == 1);
        // Keeps the peak slidePos seen while confirmed is 1, so a title stuck at 0 or 1 fails the
        // slide-in check.
        int highest = 0;
        while (TablePlay.num("confirmed") == 1 && System.currentTimeMillis() < end) {
            highest = Math.max(highest, TablePlay.num("slidePos"));
            Host.frames(1);
        }
        assertTrue("the title slid in", highest > 1);
        assertTrue("and out again", TablePlay.num("confirmed") == 0);

        // The table's animation players move on from frame to frame.
        AnimationPlayer[] players = (AnimationPlayer[]) TablePlay.get("animations");
        // Records each player's starting frame; empty slots get -1 and are skipped below, so a
        // null player never counts as advancing.
        int[] first = new int[players.length];
        boolean any = false;
        for (int i = 0; i < players.length; i++) {
            first[i] = players[i] == null ? -1 : players[i].getFrame();
        }
        // Stops at the first player whose frame differs from its start, or after 300 frames.
        for (int n = 0; n < 300 && !any; n++) {
            Host.frames(1);
            for (int i = 0; i < players.length; i++) {
                any |= players[i] != null && players[i].getFrame() != first[i];
            }
        }
        assertTrue("an animation advanced", any);
    }
}
