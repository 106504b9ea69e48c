package unnamed;

/**
 * The game's settings: the sound switch, and the lookup the menus use to
 * put their cursor on an item.
 */
public final class Options {
    // sound setting, toggled by the title screen, main menu and pause menu
    public static boolean soundOn = true;

    // ========================================================================
    // indexOf — position of a menu item in its list, -1 when absent
    // ========================================================================
    public static int indexOf(String item, String[] items) {
        // Matches with equals, so the first of duplicate items wins, a null item finds nothing and
        // an empty list gives -1.
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(item)) {
                return i;
            }
        }
        return -1;
    }
}
