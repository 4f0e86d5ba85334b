package app.path;

public final class PathUtil {

    private PathUtil() {
    }

    /** Joins a folder, a separator and a file name: ("pics", "/", "a.jpg") gives "pics/a.jpg". */
    public static String join(String folder, String separator, String fileName) {
        return folder + separator + fileName;
    }
}
