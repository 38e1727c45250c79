/*
 * Records, for the whole process, which document directories and files are known to exist, as two
 * static lists of path strings. The add methods ignore duplicates, so each path appears once and a
 * single remove clears it. Checks are exact string matches.
 */
package garlenia.com.unityplugins;

import java.util.ArrayList;
import java.util.List;

final class DocumentCache
{
    private static List<String> ExistDocumentDirs = new ArrayList<>();
    private static List<String> ExistDocumentFiles = new ArrayList<>();

    public static void AddDocumentFile(String file)
    {
        if (ExistDocumentFiles.contains(file))
        {
            return;
        }

        ExistDocumentFiles.add(file);
    }

    public static void AddDocumentDir(String dir)
    {
        if (ExistDocumentDirs.contains(dir))
        {
            return;
        }

        ExistDocumentDirs.add(dir);
    }

    public static void DeleteDocumentDir(String dir)
    {
        ExistDocumentDirs.remove(dir);
    }

    public static void DeleteDocumentFile(String file)
    {
        ExistDocumentFiles.remove(file);
    }

    public static boolean CheckDocumentFile(String file)
    {
        return ExistDocumentFiles.contains(file);
    }

    public static boolean CheckDocumentDir(String dir)
    {
        return ExistDocumentDirs.contains(dir);
    }
}
