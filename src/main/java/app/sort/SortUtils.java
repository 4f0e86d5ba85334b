package app.sort;

/**
 * Maps a sort mode to the comparator case of the listings: 0 name, 1 size, 2 date, any other
 * directories first.
 */
public final class SortUtils {
    public static int getSortKey(int sortMode) {
        return sortMode;
    }
}
