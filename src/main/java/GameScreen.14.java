import javax.microedition.midlet.MIDlet;

/**
 * Static state read by formatMessage to fill message placeholders.
 */
public final class GameScreen extends GameBase {
    private static int[][] grid;
    private static GloftTHM2 midlet;
    private static Sprite[] hudSprites;
    static Sprite[] bossSprites;
    public static int[] settings;
    public static BattleState player;
    private static int baseLevel;
    private static int currentLevel;
    public static int selectedIndex;
    private static int bestScoreB;
    private static int bestScoreC;
    private static int fadeLevel;
    private static int fadeTicks;
    private static int blinkCounter;
    private static int fourthValue;
    private static int barX;
    private static int barY;
    private static String[] labels2;
    private static int dragIndex;

    /* method: formatMessage(int id) returns String
     * Purpose:
     *   Formats message text by resolving % placeholders and conditional markers, returning the final string ready for rendering or display.
     * Inputs:
     *   id - message index used to retrieve the base template string.
     *   conditionalMode - flag (or -1) used by conditional logic; reads player.conditionFlag() when player != null.
     *   fadeLevel - numeric placeholder used by %1.
     *   fadeTicks - numeric placeholder used by %2.
     *   blinkCounter - numeric placeholder used by %3.
     *   fourthValue - numeric placeholder used by %4.
     *   barX - numeric placeholder used by %5.
     *   barY - numeric placeholder used by %6.
     *   bestScoreB - formatted via formatValue by %7.
     *   bestScoreC - absolute value formatted via formatValue by %8.
     *   player - BattleState used for %B, %P, %S, %w, %x, %d, and %h.
     *   currentLevel - current level used by %m and %n.
     *   baseLevel - base level used by %m and %n.
     *   settings - array where settings[5] and settings[4] select the level difference vs current level for %m.
     *   labels2 - label array used by %p; uses labels2[0].
     *   selectedIndex - index used by %r to select a text entry (raised to 1 when < 1).
     * Outputs:
     *   String - template string with all % placeholders and conditional markers resolved.
     * Key steps:
     *   - Call GameBase.getText(id) to get template text; return "null" if missing.
     *   - Iterate occurrences of "%" and resolve:
     *     * %Y, %H, %E: resolve conditionals via trimConditional(template, index, mode).
     *     * %1..%6, %7..%8: replace numeric placeholders with formatted values.
     *     * %x, %w, %v, %h, %n, %m, %g, %p, %r, %c, %d, %S, %b, %P, %B: replace with computed strings.
     *     * any other character: the placeholder is removed.
     *   - Continue searching from the same index after each replacement.
     *   - Return the resolved template string.
     */
    public static String formatMessage(int id) {
        // With no player the mode is -1. trimConditional treats any non-zero mode alike, so the %Y
        // branch is dropped and the %H branch is kept.
        int conditionalMode = player != null ? player.conditionFlag() : -1;

        String template;
        // Returns the text "null" rather than null, so callers can still draw the result.
        if ((template = GameBase.getText(id)) == null) {
            return "null";
        }

        int percentIndex = template.indexOf("%");
        while (percentIndex != -1) {
            // Templates must not end in a lone '%'; charAt would throw.
            char placeholder = template.charAt(percentIndex + 1);

            if (placeholder == 'Y' || placeholder == 'H' || placeholder == 'E') {
                template = trimConditional(template, percentIndex, conditionalMode);
            } else {
                template = template.substring(0, percentIndex)
                        + switch (placeholder) {
                            // Only %x and %d check for a missing player. %w, %h, %S, %P and %B
                            // need player to be non-null.
                            case 'x' -> {
                                if (player == null) yield "0";
                                yield String.valueOf(formatValue(player.cardTotal()));
                            }
                            case 'w' -> player.playerName();
                            // getAppProperty gives null when the attribute is absent, and
                            // concatenation then inserts "null".
                            case 'v' -> ((MIDlet) midlet).getAppProperty("MIDlet-Version");
                            case 'h' -> player.hintText();
                            // Shifts stat 1 by the level gain; stat 10, currentLevel 7 and
                            // baseLevel 5 give formatValue(12).
                            case 'n' -> String.valueOf(formatValue(getStat(1) + currentLevel - baseLevel));
                            // With settings[5] == 1 and settings[4] != 1 this shows the distance
                            // between levels; currentLevel 3 and baseLevel 5 give 2.
                            case 'm' -> String.valueOf(formatValue((settings[5] == 1 && settings[4] != 1)
                                    ? Math.abs(currentLevel - baseLevel)
                                    : currentLevel));
                            case 'g' -> "HE/SHE";
                            case 'p' -> "(" + labels2[0] + ")";
                            case 'r' -> {
                                // Writes the clamp back to the field, so later reads see 1 too.
                                // Index 1 reads text 415 and index 3 reads text 417; there is no
                                // upper bound.
                                if (selectedIndex < 1) {
                                    selectedIndex = 1;
                                }
                                yield GameBase.getText(415 + (selectedIndex - 1));
                            }
                            case 'c' -> "CARDS";
                            case 'd' -> formatValue(player != null ? player.cardTotal() : 0);
                            case 'S' -> String.valueOf(formatValue(player.scoreValue));
                            case 'b' -> String.valueOf(formatValue(getStat(1)));
                            case 'P' -> String.valueOf(player.elapsedText());
                            case 'B' -> String.valueOf(formatValue(player.bonusValue));
                            case '7' -> String.valueOf(formatValue(bestScoreB));
                            // The absolute value drops the sign, so -40 and 40 read alike.
                            case '8' -> String.valueOf(formatValue(Math.abs(bestScoreC)));
                            case '1' -> String.valueOf(fadeLevel);
                            case '2' -> String.valueOf(fadeTicks);
                            case '3' -> String.valueOf(blinkCounter);
                            case '4' -> String.valueOf(fourthValue);
                            case '5' -> String.valueOf(barX);
                            case '6' -> String.valueOf(barY);
                            // An unknown placeholder is removed together with its '%'.
                            default -> "";
                        }
                        + template.substring(percentIndex + 2);
            }

            // The scan resumes at the same index, so text just inserted is scanned again: a '%'
            // inside it is treated as a placeholder. After a conditional cut this also lets the %H
            // or %E now at this index be handled next.
            percentIndex = template.indexOf("%", percentIndex);
        }

        return template;
    }

    /* method: trimConditional(String string, int percentIndex, int conditionFlag) returns String
     * Purpose:
     *   Resolves a conditional marker starting at percentIndex by either removing the marker or cutting the corresponding branch, returning the adjusted string.
     * Inputs:
     *   string - parameter: string to process.
     *   percentIndex - parameter: index of the percent sign.
     *   conditionFlag - parameter: flag controlling which branch to keep.
     * Outputs:
     *   String - the adjusted string ("null" when string is null).
     * Key steps:
     *   - Perform special handling for character at percentIndex + 1:
     *     - For 'Y': remove the marker when conditionFlag is 0; otherwise cut up to %H (or %E when there is no %H).
     *     - For 'H': cut up to %E when conditionFlag is 0; otherwise remove the marker.
     *     - For 'E': remove the marker characters regardless of conditionFlag.
     *   - Return the adjusted string.
     */
    private static String trimConditional(String string, int percentIndex, int conditionFlag) {
        if (string == null) {
            return "null";
        }

        switch (string.charAt(percentIndex + 1)) {
            case 'H':
                if (conditionFlag == 0) {
                    int endMarker = string.indexOf("%E", percentIndex + 1);
                    // The cut stops at %E and keeps it, so the %E case strips it later. A %H must
                    // be followed by %E, or the -1 index makes substring throw.
                    string = string.substring(0, percentIndex) + string.substring(endMarker);
                } else {
                    string = string.substring(0, percentIndex) + string.substring(percentIndex + 2);
                }
                break;
            case 'Y':
                if (conditionFlag == 0) {
                    string = string.substring(0, percentIndex) + string.substring(percentIndex + 2);
                } else {
                    // Cuts the %Y branch up to %H, or up to %E when there is no else branch. One
                    // of the two must follow %Y.
                    int thenMarker = string.indexOf("%H", percentIndex + 1);
                    if (thenMarker == -1) {
                        thenMarker = string.indexOf("%E", percentIndex + 1);
                    }

                    string = string.substring(0, percentIndex) + string.substring(thenMarker);
                }
                break;
            case 'E':
                if (string.length() > percentIndex + 2) {
                    string = string.substring(0, percentIndex) + string.substring(percentIndex + 2);
                } else {
                    string = string.substring(0, percentIndex);
                }
                break;
        }

        return string;
    }

    // Resolves only the %Y/%H/%E markers; a true conditionFlag keeps the %Y branch.
    private static String resolveConditionals(String template, boolean conditionFlag) {
        // true maps to mode 0, which trimConditional reads as "keep the %Y branch".
        int conditionMode = conditionFlag ? 0 : 1;
        int percentIndex = template.indexOf("%");

        while (percentIndex != -1) {
            char marker = template.charAt(percentIndex + 1);

            if (marker == 'Y' || marker == 'H' || marker == 'E') {
                template = trimConditional(template, percentIndex, conditionMode);
            }

            // Searches again from the start, because trimming moves the later markers.
            percentIndex = template.indexOf("%");
            // Uses 0 when '%' is the last character, so charAt is not read past the end.
            marker = template.length() > percentIndex + 1
                    ? template.charAt(percentIndex + 1)
                    : 0;

            while (percentIndex != -1
                    && marker != 'Y'
                    && marker != 'H'
                    && marker != 'E') {
                marker = template.charAt(percentIndex + 1);
                percentIndex = template.indexOf("%", percentIndex + 1);
            }
        }

        return template;
    }

    @Override
    protected final void keyPressed(int key) {
        super.keyPressed(key);
    }

    /* method: keyReleased(int key) returns void
     * Purpose:
     *   Records the last released key and invokes base key-release handling.
     * Inputs:
     *   key - code of the released key.
     * Outputs:
     *   void - none.
     * Key steps:
     *   - Store key into dragIndex.
     *   - Call super.keyReleased(key) to delegate remaining release processing to the base class.
     */
    @Override
    protected final void keyReleased(int key) {
        dragIndex = key;

        super.keyReleased(key);
    }
}
