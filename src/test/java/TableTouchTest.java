/*
 * Plays one quick game by sending touch events to the screen, so that every touch path for the
 * human seat runs once. Each pass of the loop first taps SKIP if it is showing. It then waits for
 * the human turn and picks one action from local flags that record what has been done, in a fixed
 * order: raise, call, fold, the call that takes the whole stack, the fold of a free check and,
 * last, the all-in. Each branch checks the game's state after it acts. The assertions at the end
 * require every path to have run before the game ended or the limits ran out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The human seat's actions by touch (job 14): the call/check button (also for a call that takes the
 * whole stack), the "+$" button with the amount entry (+ and the confirm button), the own cards dragged
 * up to fold (a free check asks first), the chips dragged up for all-in with its yes/no cells (quick taps
 * answer both), and the SKIP soft key while the opponents act.
 */
public class TableTouchTest {
    /** A drag in the 400x240 picture coordinates, as the touch screen delivers it. */
    private static void drag(int x1, int y1, int x2, int y2) {
        // Picture coordinates map to the screen turned sideways: screen x is 240 minus picture y,
        // and screen y is picture x. For example, picture (55, 217) is pressed at screen (23, 55).
        Host.screen.pointerPressed(240 - y1, x1);
        // Press, drag and release each get their own frames, so the game sees them one at a time;
        // quickTap does the opposite on purpose.
        Host.frames(2);
        Host.screen.pointerDragged(240 - y2, x2);
        Host.frames(2);
        Host.screen.pointerReleased(240 - y2, x2);
        Host.frames(3);
    }

    /** A quick tap: its press and release both reach the game before the next frame. */
    private static void quickTap(int[] r) {
        // Taps the centre of r, read as {x, y, width, height} in picture coordinates. For example,
        // {10, 20, 40, 30} gives picture (30, 35), which is screen (205, 30).
        Host.screen.pointerPressed(240 - (r[1] + r[3] / 2), r[0] + r[2] / 2);
        Host.screen.pointerReleased(240 - (r[1] + r[3] / 2), r[0] + r[2] / 2);
        Host.frames(3);
    }

    private static int[] button(int i) {
        // The test uses index 1 (call/check), 2 ("+$"), 4 (+) and 6 (confirm) of the game's
        // buttonRects2 table.
        return ((int[][]) TablePlay.get("buttonRects2"))[i];
    }

    @Test
    public void everyActionWorksByTouch() {
        TablePlay.toMainMenu();
        TablePlay.openQuickGame();
        Host.key(Host.DOWN);
        TablePlay.startQuickGame(6);
        BattleState table = GameScreen.player;
        // This is the game's live array, so its values change during play: counts[0] sets the
        // 30-hand limit, and counts[14] must grow on every human turn.
        int[] counts = (int[]) TablePlay.get("actionCounts");
        boolean raised = false, called = false, folded = false, foldAsked = false, stackCalled = false, allIn = false, skipped = false;
        // SKIP is tapped only while all four game values match the condition under which its soft
        // key is shown.
        BooleanSupplier skipShown = () -> GameBase.currentState == 16 && TablePlay.num("gameMode") == 9
                && table.currentAction().isActive() && TablePlay.num("musicOn") == 1;
        // The game's progress ends the wait, not the clock: the all-in, the end of the game (phase 13
        // to 16) or 30 hands dealt; the clock stops only a hang.
        int lastHand = counts[0] + 30;
        // Ten minutes: a limit for a hang only.
        long hang = System.currentTimeMillis() + 600000;
        BooleanSupplier over = () -> TablePlay.num("gameMode") >= 13 && TablePlay.num("gameMode") <= 16
                || counts[0] > lastHand || System.currentTimeMillis() > hang;
        while (!allIn && GameBase.currentState == 16 && !over.getAsBoolean()) {
            // SKIP, the soft key by the action bar while an opponent acts, fast-forwards the table.
            if (!skipped && skipShown.getAsBoolean()) {
                int[] r = ((int[][]) TablePlay.get("flagTableAlt"))[2];
                Host.screen.pointerPressed(240 - (r[1] + r[3] / 2), r[0] + r[2] / 2);
                Host.frames(2);
                Host.screen.pointerReleased(240 - (r[1] + r[3] / 2), r[0] + r[2] / 2);
                // Waits up to ten frames for introDone to read 1. If it never does, skipped stays
                // false and SKIP is tried again on a later pass.
                for (int i = 0; i < 10 && !skipped; i++) {
                    Host.frames(1);
                    skipped = TablePlay.num("introDone") == 1;
                }
            }
            // Until SKIP has worked, the wait also stops when SKIP shows, so the next pass can tap
            // it. A false return goes back to the loop test without acting.
            if (!TablePlay.untilHumanTurn(skipped ? over : () -> skipShown.getAsBoolean() || over.getAsBoolean())) continue;
            BitStream me = TablePlay.human();
            int before = counts[14];
            // For example, a bet limit of 200, 50 already used and no extra give a need of 150.
            int need = table.getBetLimit() - me.used() + table.getExtra();
            // Raises only once, and only with more than twice (need + minRaise) behind. For
            // example, a need of 150 and a minRaise of 100 require over 500 behind.
            if (!raised && (me.readCode(0) == 0 || me.readCode(0) == 1) && me.remaining() > 2 * (need + table.minRaise())) {
                // "+$" opens the amount entry; + adds a step; the middle button confirms. Half the
                // stack stays behind: a bust ends the quick game (a tournament) before the other actions.
                TablePlay.press(() -> TablePlay.tapRect(button(2)));
                assertEquals("amount entry", 1, TablePlay.num("inputMode"));
                int amount = me.getCount();
                TablePlay.tapRect(button(4));
                // The + step may stop at the whole stack, so an amount equal to remaining also
                // passes.
                assertTrue("+ raises the amount", me.getCount() > amount || me.getCount() == me.remaining());
                TablePlay.tapRect(button(6));
                TablePlay.waitActed();
                assertTrue("bet, raise or all-in", me.getCode() == 0 || me.getCode() == 1 || me.getCode() == 5);
                raised = true;
            } else if (raised && called && folded && !stackCalled && table.getBetLimit() > me.used()
                    && table.getBetLimit() - me.used() < me.remaining()) {
                // The stack cut to the call (the rest set aside): the call button calls all-in and the hand goes on.
                int rest = me.chips - (table.getBetLimit() - me.used());
                me.chips -= rest;
                TablePlay.press(() -> TablePlay.tapRect(button(1)));
                TablePlay.waitActed();
                assertEquals("called all-in", 5, me.getCode());
                assertEquals("nothing behind", 0, me.remaining());
                me.chips += rest;
                stackCalled = true;
            } else if (raised && called && folded && !foldAsked && table.getBetLimit() == me.used()) {
                // Folding a free check asks first; a quick tap on the top cell ("yes") folds.
                TablePlay.press(() -> drag(55, 217, 60, 60));
                assertEquals("a free check's fold asks first", 3, TablePlay.num("inputMode"));
                // A quickTap here, unlike the tapRect in the plain fold, checks that a press and
                // release within one frame still answer the question.
                quickTap(((int[][]) TablePlay.get("gridCells"))[0]);
                TablePlay.waitActed();
                assertTrue("folded", me.hasFolded());
                foldAsked = true;
            } else if (raised && called && folded && foldAsked && stackCalled) {
                // The chips dragged up ask first; a quick tap on the top cell ("yes") goes all-in.
                TablePlay.press(() -> drag(373, 217, 300, 60));
                assertEquals("all-in asks first", 2, TablePlay.num("inputMode"));
                quickTap(((int[][]) TablePlay.get("gridCells"))[0]);
                TablePlay.waitActed();
                assertEquals("nothing behind", 0, me.remaining());
                allIn = true;
            } else if (called && !folded && table.getBetLimit() > me.used() || 2 * (table.getBetLimit() - me.used()) >= me.remaining()) {
                // The own cards dragged up fold (asking first when half the stack is in); a call of half
                // the stack or more folds too, so the stack lasts.
                TablePlay.press(() -> drag(55, 217, 60, 60));
                // The question appears only in some cases, so the "yes" cell is tapped only when
                // inputMode reads 3.
                if (TablePlay.num("inputMode") == 3) TablePlay.tapRect(((int[][]) TablePlay.get("gridCells"))[0]);
                TablePlay.waitActed();
                assertTrue("folded", me.hasFolded());
                folded = true;
            } else {
                TablePlay.press(() -> TablePlay.tapRect(button(1)));
                TablePlay.waitActed();
                assertTrue("check or call", me.getCode() == 2 || me.getCode() == 3);
                called = true;
            }
            // Every branch must raise counts[14], so a touch that the game ignored fails here.
            assertTrue("the action was counted", counts[14] > before);
        }
        // Every path must have run before the loop stopped, whether it stopped at the end of the
        // game, after 30 hands or at the hang limit.
        assertTrue("SKIP fast-forwards", skipped);
        assertTrue("raised", raised);
        assertTrue("called", called);
        assertTrue("folded", folded);
        assertTrue("a free check folded", foldAsked);
        assertTrue("the whole stack called", stackCalled);
        assertTrue("all in", allIn);
    }
}
