/*
 * Checks the text banks in two ways. The first step gathers the ids each screen reads, from the
 * menu table and from fixed ranges. It then loads every bank of every language through
 * GameBase.loadStrings and lists each id whose string is empty, so one failure reports every gap
 * at once. The second step drives the real menus through the Options language row, opening Help in
 * every language and, for Polish only, the glossary and a lesson too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Issue 9 in the seven languages: every text the menus, help, glossary, lessons and the table read is
 * present in the bank that is current when they read it (the ids come from the game's own tables), and
 * the game, switched through its Options language row to each language in turn, opens Help in that
 * language (and, in Polish, the glossary and a lesson: each costs a load, their banks are checked above).
 */
public class LanguagesTest {
    /**
     * The order matters: the second step indexes this array with the game's languageIndex and
     * expects the same code back.
     */
    static final String[] LANGUAGES = {"/EN", "/FR", "/DE", "/ES", "/IT", "/PT", "/PL"};

    /**
     * Menu rows 37 to 48, 91, 92 and 156 are checked with the table's texts, in bank 3.
     */
    static boolean inGameRow(int r) {
        return r >= 37 && r <= 48 || r == 91 || r == 92 || r == 156;
    }

    /**
     * Rows 134 to 147 and 157 are checked in bank 1 and in each lesson bank.
     */
    static boolean lessonPauseRow(int r) {
        return r >= 134 && r <= 147 || r == 157;
    }

    /**
     * Loading replaces the current bank, so each id is checked right after its own bank loads. An
     * empty string counts as missing and is reported by language, bank and id.
     */
    static List<String> missing(String lang, int bank, List<Integer> ids) {
        GameBase.loadStrings(lang, bank);
        List<String> out = new ArrayList<String>();
        for (int id : ids) {
            if (GameBase.getString(id).length() == 0) {
                out.add(lang + " bank " + bank + " id " + id);
            }
        }
        return out;
    }

    /**
     * Inclusive at both ends, and returns the list it filled so that calls can nest. For example,
     * range(273, 274, range(241, 243, range(203, 213, range(0, 0, list)))) yields 0, 203 to 213,
     * 241 to 243 and 273 to 274, which is 17 ids.
     */
    static List<Integer> range(int from, int to, List<Integer> ids) {
        for (int i = from; i <= to; i++) {
            ids.add(i);
        }
        return ids;
    }

    @Test
    public void everyBankHoldsTheIdsItsScreensRead() {
        short[][] menus = (short[][]) Peek.get("menuTable");
        List<Integer> menuIds = new ArrayList<Integer>();
        // gameIds starts with ids 0 and 1.
        List<Integer> gameIds = range(0, 1, new ArrayList<Integer>());
        List<Integer> lessonUi = new ArrayList<Integer>();
        for (int r = 0; r < menus.length; r++) {
            // Columns 1 and 2 hold text ids, and a negative value means none. Each id goes into
            // one of three lists according to its row.
            for (int c = 1; c <= 2; c++) {
                int id = menus[r][c];
                if (id >= 0) {
                    (inGameRow(r) ? gameIds : lessonPauseRow(r) ? lessonUi : menuIds).add(id);
                }
            }
        }
        // the in-game help rows (21-24) and what the table itself shows
        gameIds.add(116); gameIds.add(117); gameIds.add(178); gameIds.add(120);
        range(4, 9, gameIds);
        range(13, 18, gameIds);
        range(26, 31, gameIds);
        range(58, 61, gameIds);
        gameIds.add(11); gameIds.add(41); gameIds.add(65); gameIds.add(66);
        range(109, 112, gameIds);
        // lesson screens: seat labels, dialogs and the lesson menus
        range(155, 163, lessonUi);
        range(538, 545, lessonUi);
        lessonUi.add(20); lessonUi.add(21); lessonUi.add(25);
        List<String> missing = new ArrayList<String>();
        for (String lang : LANGUAGES) {
            // Bank 0 needs ids 0 to 3, bank 4 needs 0 to 12, and bank 5 needs ids 4 and 0.
            missing.addAll(missing(lang, 0, range(0, 3, new ArrayList<Integer>())));
            missing.addAll(missing(lang, 2, menuIds));
            missing.addAll(missing(lang, 2, range(273, 274, range(241, 243, range(203, 213, range(0, 0, new ArrayList<Integer>()))))));
            missing.addAll(missing(lang, 3, gameIds));
            missing.addAll(missing(lang, 4, range(0, 12, new ArrayList<Integer>())));
            missing.addAll(missing(lang, 5, range(0, 0, range(4, 4, new ArrayList<Integer>()))));
            // Ids 373 to 482 are both strings of glossary pages 1 to 55. The title, 45, and the
            // lesson screens are checked in bank 1 as well.
            List<Integer> glossary = range(372 + 1, 372 + 2 * 55, new ArrayList<Integer>());
            glossary.add(45);
            glossary.addAll(lessonUi);
            missing.addAll(missing(lang, 1, glossary));
            String[] sets = {"levelsA", "levelsB", "levelsC", "levelsD"};
            int[] banks = {6, 8, 10, 11};
            for (int s = 0; s < 4; s++) {
                // A set of length L reads page ids 547 to 546 + L, so ten levels give 547 to 556.
                List<Integer> pages = range(547, 546 + ((byte[][]) Peek.get(sets[s])).length, new ArrayList<Integer>());
                pages.addAll(lessonUi);
                missing.addAll(missing(lang, banks[s], pages));
            }
        }
        // The failure message lists every missing entry.
        assertEquals(missing.toString(), 0, missing.size());
    }

    static void notEmpty(String what, String text) {
        assertFalse(what + " is empty", text == null || text.length() == 0);
    }

    @Test
    public void theGameShowsHelpGlossaryAndLessonsInEachLanguage() {
        PortalTest.toMainMenu();
        HelpTest.select(4);
        for (int n = 0; n < LANGUAGES.length; n++) {
            // Up to ten DOWNs reach language row 20, and each pass presses RIGHT once. The checks
            // then use whichever language that lands on.
            for (int i = 0; i < 10 && Peek.selectedRow() != 20; i++) {
                Host.key(Host.DOWN);
            }
            Host.key(Host.RIGHT);
            int li = Peek.i("languageIndex");
            String lang = LANGUAGES[li];
            assertEquals(lang, Peek.get("languageCode"));
            // The language's own name is string 109 plus its index.
            notEmpty(lang + " language value", GameBase.getString(109 + li));
            notEmpty(lang + " BACK", ((String[]) Peek.get("labels"))[5]);
            notEmpty(lang + " loading label", (String) Peek.get("languageLabel"));
            HelpTest.select(3);
            notEmpty(lang + " help rows", GameBase.getString(116));
            HelpTest.select(21);
            notEmpty(lang + " how to play title", GameBase.getString(0));
            assertTrue(lang + " how to play text", ((String) Peek.get("pageText")).startsWith(GameBase.getString(1)));
            // At 14 lines per page, four pages hold at most 56, and the first textWidths entry
            // must not exceed that.
            assertTrue(lang + " how to play fits its 4 pages", ((short[]) Peek.get("textWidths"))[0] <= 4 * 14);
            // Back leaves How to play. Languages other than Polish take a second Back to the
            // options and go on to the next pass.
            Host.key(Host.RSK);
            if (!lang.equals("/PL")) {
                // the glossary and lesson texts of the other languages: the bank check above
                Host.key(Host.RSK);
                continue;
            }
            // Back from the glossary passes through state 8 into state 9 on the options, and a
            // further Back reaches the main menu.
            HelpTest.select(24);
            assertTrue(lang + " glossary", Host.waitState(44, 3000));
            notEmpty(lang + " glossary title", GameBase.getString(45));
            notEmpty(lang + " glossary page 1", GameBase.getString(374));
            Host.key(Host.RSK);
            assertTrue(lang + " menus after the glossary", Host.waitState(9, 10000));
            Host.frames(3);
            Host.key(Host.RSK);
            HelpTest.select(95);
            // Screen 50 may come up first, and FIRE passes it.
            if (Peek.i("screenId") == 50) {
                Host.key(Host.FIRE);
            }
            HelpTest.select(99);
            Host.key(Host.FIRE);
            assertTrue(lang + " lesson", Host.waitState(34, 20000));
            Host.frames(3);
            notEmpty(lang + " lesson page", (String) Peek.get("pageTitle"));
            notEmpty(lang + " seat label", GameBase.getString(155));
            // LSK in the lesson opens its menu in state 28. Row 138 brings up the quit dialog, and
            // the tap on its first cell answers it.
            Host.key(Host.LSK);
            assertTrue(Host.waitState(28, 2000));
            Host.frames(3);
            notEmpty(lang + " lesson menu", GameBase.getString(487));
            HelpTest.select(138);
            notEmpty(lang + " quit dialog", GameBase.getString(539));
            Host.tap(200, 97 + 22);
            assertTrue(lang + " menus after the lesson", Host.waitState(9, 15000));
            Host.frames(3);
            // The lesson returns to the menus on screen 51. Back and row 4 then reopen the options
            // for the next language.
            assertEquals(51, Peek.i("screenId"));
            Host.key(Host.RSK);
            HelpTest.select(4);
        }
    }
}
