/*
 * Patches a zip-format game archive with a mod archive and later puts the original entries back.
 * In mod mode, recompressAsset unpacks the mod buffer through PrefabInfo: hero prefab entries stay
 * in memory, and everything else is written under an extraction folder, with a one-time .bak of
 * any file it overwrites. It then streams the archive into a .NEW copy, swaps matching entries for
 * mod bytes, caches the originals per prefab name and renames the copy over the original. A later
 * call with isHasCharacter false copies every .bak back and rebuilds the archive from that cache,
 * while restoreAsset keeps its own whole-file .BAK snapshot.
 */
package garlenia.com.unityplugins;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class AssetTools
{
    /**
     * Paths of non-character files written to disk by any PrefabInfo of this instance. The list
     * only grows, and the restore branch of recompressAsset copies each path's .bak back over it.
     */
    private List<String> listFileBackup = new ArrayList<>();

    /**
     * Holds, per prefab name, the original archive entries that a mod replaced. Lookup is a linear
     * scan that returns the first equal name, and recompressAsset creates a cache only after
     * getPrefabCache returned null, so names stay unique.
     */
    private class PrefabCacheManager
    {
        /**
         * Entry names and their original bytes kept in two lists at matching indexes, which
         * AddObjectNameInPrefab keeps aligned by always adding to both.
         */
        public class PrefabCache
        {
            private List<byte[]> listObjectBytes = new ArrayList<>();
            private String PrefabName = null;
            private List<String> ObjectsName = new ArrayList<>();

            public PrefabCache(String prefabName)
            {
                PrefabName = prefabName;
            }

            public void AddObjectNameInPrefab(String objectName, byte[] objectBytes)
            {
                ObjectsName.add(objectName);
                listObjectBytes.add(objectBytes);
            }

            /**
             * Null means the name was never cached, which the restore loop takes as a signal to
             * keep the archive's current entry.
             */
            public byte[] getObjectBytes(String objectName)
            {
                int idx = ObjectsName.indexOf(objectName);

                if (idx == -1)
                {
                    return null;
                }

                return listObjectBytes.get(idx);
            }
        }

        public List<PrefabCache> prefabCacheList = new ArrayList<>();

        public PrefabCache CreateNewPrefabCache(String prefabName)
        {
            PrefabCache pC = new PrefabCache(prefabName);
            prefabCacheList.add(pC);

            return pC;
        }

        public PrefabCache getPrefabCache(String prefabName)
        {
            for (int i = 0; i < prefabCacheList.size(); i++)
            {
                if (prefabCacheList.get(i).PrefabName.equals(prefabName))
                {
                    return prefabCacheList.get(i);
                }
            }

            return null;
        }
    }

    /**
     * Unpacked view of one mod archive. Entries kept in memory sit in listPath and listBytes at
     * the same index, and listIndexUsed records which of them were written into the target so the
     * rest can be appended afterwards.
     */
    private class PrefabInfo
    {
        private List<String> listPath = new ArrayList<>();
        private List<byte[]> listBytes = new ArrayList<>();
        public List<Integer> listIndexUsed = new ArrayList<>();
        private String PrefabName = null;
        private String ExtractTo = null;
        private PrefabCacheManager.PrefabCache prefabCache;

        PrefabInfo(byte[] buf, String extractTo, String prefabName)
        {
            PrefabName = prefabName;
            ExtractTo = extractTo;

            // Unpacking happens here, so count and indexOf are ready once construction ends; an
            // I/O error leaves only the entries read before it.
            uncompressAsset(buf);
        }

        private void uncompressAsset(byte[] buffer)
        {
            ZipInputStream zipInput = null;

            try
            {
                zipInput = new ZipInputStream(new BufferedInputStream(new ByteArrayInputStream(
                        buffer)));

                // The root path ends in a separator, and each entry's canonical target must start
                // with it, so a name such as ../x that resolves outside ExtractTo is skipped.
                String extractRoot = new File(ExtractTo).getCanonicalPath() + File.separator;
                ZipEntry entry = null;
                while ((entry = zipInput.getNextEntry()) != null)
                {
                    final String fileName = entry.getName();

                    ByteArrayOutputStream outputStream;
                    byte[] buf = new byte[1024 * 8];
                    int len;

                    // Everything except hero prefabs is extracted to disk
                    if (fileName.contains("Prefab_Characters") || fileName.equals("Ages/") || !fileName.contains("Prefab_Hero"))
                    {
                        // Ages/Prefab_Characters/Prefab_Hero/a.bytes and Ages/Other/b.txt both
                        // land here, through the first and third tests, while
                        // Ages/Prefab_Hero/a.bytes skips this block and stays in memory.
                        Log.e("extract", entry.getName());

                        if (!new File(ExtractTo + "/" + fileName).getCanonicalPath().startsWith(extractRoot))
                        {
                            continue;
                        }

                        if (entry.isDirectory())
                        {
                            if (!AndroidUtility.isDirectory(ExtractTo + "/" + fileName))
                            {
                                AndroidUtility.createDirectory(ExtractTo + "/" + fileName);
                            }

                            continue;
                        } else
                        {
                            // Prefab_Characters files get no backup and no listFileBackup record;
                            // every other extracted file is recorded for the restore call.
                            if (!fileName.contains("Prefab_Characters"))
                            {
                                Log.e("backup extaract", fileName);

                                String filePath = ExtractTo + "/" + fileName;
                                String bakPath = ExtractTo + "/" + fileName + ".bak";

                                listFileBackup.add(ExtractTo + "/" + fileName);

                                AndroidUtility.createParentDirectory(filePath);

                                // A backup is made only when an original exists and no .bak does
                                // yet, so repeated mods keep the first copy instead of replacing
                                // it with an earlier mod's file.
                                if (AndroidUtility.isFile(filePath) && !AndroidUtility.isFile(bakPath))
                                {
                                    AndroidUtility.copyFile(filePath, bakPath);
                                }
                            }

                            FileOutputStream fileOutput = AndroidUtility.getFileOutputStream(ExtractTo + "/" + fileName);

                            while ((len = zipInput.read(buf)) != -1)
                            {
                                fileOutput.write(buf, 0, len);
                            }

                            fileOutput.close();
                            continue;
                        }
                    }

                    // Removing Ages/ lets these paths meet archive names once indexOf strips
                    // Prefab_Characters/, so Ages/Prefab_Hero/a.bytes is stored as
                    // Prefab_Hero/a.bytes.
                    final String suffixPath = fileName.replace("Ages/", "");

                    listPath.add(suffixPath);
                    Log.e("Add", suffixPath);

                    outputStream = new ByteArrayOutputStream();

                    while ((len = zipInput.read(buf)) != -1)
                    {
                        outputStream.write(buf, 0, len);
                    }

                    listBytes.add(outputStream.toByteArray());
                }
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Returns -1 when the mod has no data for the entry; Prefab_Characters/Prefab_Hero/a.bytes
         * is looked up as Prefab_Hero/a.bytes.
         */
        public int indexOf(String assetName)
        {
            String s = assetName.replace("Prefab_Characters/", "");

            return listPath.indexOf(s);
        }

        public String getObjectName(int index)
        {
            return listPath.get(index);
        }

        /**
         * Every call marks the index as used, and the append step in recompressAsset relies on
         * this to skip entries already written.
         */
        public byte[] getBytes(int index)
        {
            listIndexUsed.add(index);

            return listBytes.get(index);
        }

        public int count()
        {
            return listPath.size();
        }
    }

    public AssetTools()
    {

    }

    private PrefabCacheManager prefabCacheManager = new PrefabCacheManager();

    /**
     * With isHasCharacter, buffer is the mod zip and BGC is the folder for its non-hero files;
     * without it, both are ignored and the archive is rebuilt from the cache for prefabName. I/O
     * errors are only printed, and an error before the final rename leaves assetPath in place.
     */
    public void recompressAsset(String assetPath, byte[] buffer, String BGC, String prefabName, boolean isHasCharacter)
    {
        try
        {
            boolean isHasFile = false;

            if (!AndroidUtility.isFile(assetPath + ".NEW") && AndroidUtility.isFile(assetPath))
            {
                File file = new File(assetPath + ".NEW");

                AndroidUtility.createFile(file.getParentFile().getPath(), file.getName());
            }

            ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(AndroidUtility.getFileInputStream(assetPath)));
            ZipOutputStream zipOutput = new ZipOutputStream(new BufferedOutputStream(AndroidUtility.getFileOutputStream(assetPath + ".NEW")));

            // Every entry is rewritten deflated at the fastest level, whatever method the source
            // used.
            zipOutput.setMethod(ZipOutputStream.DEFLATED);
            zipOutput.setLevel(Deflater.BEST_SPEED);

            ZipEntry entry;
            byte[] buf = new byte[1024 * 8];
            int len;
            boolean isFirstFile = true;
            List<String> expectName = new ArrayList<>();
            PrefabInfo prefabInfo = null;
            PrefabCacheManager.PrefabCache pC = null;

            // In mod mode, an existing cache means an earlier call already saved the originals,
            // and they must not be overwritten.
            pC = prefabCacheManager.getPrefabCache(prefabName);

            if (isHasCharacter)
            {
                prefabInfo = new PrefabInfo(buffer, BGC, prefabName);

                // A mod with no hero entries leaves through the check below, with no prefab cache made
                if (pC == null && prefabInfo.count() != 0)
                {
                    pC = prefabCacheManager.CreateNewPrefabCache(prefabName);

                    // isHasFile marks the single call that fills the new cache with the original
                    // bytes of each replaced entry.
                    isHasFile = true;
                }
            } else
            {
                // This undoes the disk side of every earlier mod of this instance, and it runs
                // even when the archive step below is skipped.
                if (listFileBackup.size() > 0)
                {
                    for (int i = 0; i < listFileBackup.size(); i++)
                    {
                        String destFile = listFileBackup.get(i);
                        String sourceFile = listFileBackup.get(i) + ".bak";

                        if (AndroidUtility.isFile(sourceFile))
                        {
                            AndroidUtility.copyFile(sourceFile, destFile);
                        }

                        Log.e("Backup File", listFileBackup.get(i));
                    }
                }
            }

            // This check also catches a restore for a prefab that was never modded; deleting the
            // empty .NEW copy leaves assetPath as it was.
            if (isHasCharacter && prefabInfo.count() == 0 || !isHasCharacter && pC == null)
            {
                zipInput.close();
                zipOutput.close();
                AndroidUtility.deleteFile(assetPath + ".NEW");
                return;
            }

            while ((entry = zipInput.getNextEntry()) != null)
            {
                // The first source entry is not copied: an empty _LOOK entry takes its place, and
                // getNextEntry skips the unread data. restoreAsset looks for this name to
                // recognise a rewritten archive.
                if (isFirstFile)
                {
                    ZipEntry notExistFile = new ZipEntry("_LOOK");

                    zipOutput.putNextEntry(notExistFile);

                    expectName.add(notExistFile.getName());

                    isFirstFile = false;
                    continue;
                }

                // Only the name is carried over, so the size and CRC are computed for whatever
                // bytes are written below.
                ZipEntry entryFiles = new ZipEntry(entry.getName());

                zipOutput.putNextEntry(entryFiles);

                expectName.add(entryFiles.getName());

                int characterIndex = -1;

                if (isHasCharacter)
                {
                    characterIndex = prefabInfo.indexOf(entry.getName());
                } else
                {
                    if (pC != null)
                    {
                        // The cached original replaces the current entry, and the next
                        // getNextEntry call skips that entry's unread data.
                        byte[] obj = pC.getObjectBytes(entry.getName());

                        if (obj != null)
                        {
                            Log.e("restore", entry.getName());
                            zipOutput.write(obj);
                            continue;
                        }
                    }
                }

                // The entry is read in full even when it will be replaced, because its original
                // bytes may go into the cache.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                while ((len = zipInput.read(buf)) != -1)
                {
                    outputStream.write(buf, 0, len);
                }

                if (characterIndex != -1)
                {
                    Log.e("replace", entry.getName());

                    // Originals are cached only on the call that created the cache, so a second
                    // mod of the same prefab still restores to the bytes from before any mod.
                    if (isHasFile && !entry.isDirectory())
                    {
                        pC.AddObjectNameInPrefab(entry.getName(), outputStream.toByteArray());
                    }

                    zipOutput.write(prefabInfo.getBytes(characterIndex));
                } else
                {
                    zipOutput.write(outputStream.toByteArray());
                }
            }

            // Unmatched mod entries are appended, so Ages/Prefab_Hero/new.bytes becomes
            // Prefab_Characters/Prefab_Hero/new.bytes. They are not cached, so a later restore
            // keeps them.
            if (isHasCharacter)
            {
                for (int i = 0; i < prefabInfo.count(); i++)
                {
                    if (!prefabInfo.listIndexUsed.contains(i))
                    {
                        String characterPath = "Prefab_Characters/" + prefabInfo.getObjectName(i);

                        entry = new ZipEntry(characterPath);

                        zipOutput.putNextEntry(entry);
                        zipOutput.write(prefabInfo.getBytes(i));
                    }
                }
            }

            zipInput.close();
            zipOutput.close();

            // Both streams are closed before this point, so the .NEW archive is complete before it
            // takes the original's name.
            AndroidUtility.deleteFile(assetPath);
            AndroidUtility.renameFile(assetPath + ".NEW", assetPath);
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The first call only makes the .BAK snapshot. Later calls refresh it from the file while the
     * file has no _LOOK entry, then copy .BAK over the file unless both size and modification time
     * match.
     */
    public void restoreAsset(String path)
    {
        try
        {
            // This upper-case .BAK is separate from the lower-case .bak files made for extracted
            // files.
            String bakPath = path + ".BAK";

            if (!AndroidUtility.isFile(bakPath))
            {
                AndroidUtility.copyFile(path, bakPath);

                return;
            }

            boolean hasAssets = false;

            if (AndroidUtility.isFile(path))
            {
                ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(AndroidUtility.getFileInputStream(path)));

                ZipEntry entry;

                while ((entry = zipInput.getNextEntry()) != null)
                {
                    if (entry.getName().contains("_LOOK"))
                    {
                        hasAssets = true;

                        break;
                    }
                }

                if (!hasAssets)
                {
                    AndroidUtility.copyFile(path, bakPath);
                }

                zipInput.close();
            }

            long fileSize = AndroidUtility.getFileLength(path);
            long bakSize = AndroidUtility.getFileLength(bakPath);
            long fileLastModified = AndroidUtility.getLastModified(path);
            long bakLastModified = AndroidUtility.getLastModified(bakPath);

            if (fileSize == bakSize && fileLastModified == bakLastModified)
            {
                return;
            }

            AndroidUtility.deleteFile(path);
            AndroidUtility.copyFile(bakPath, path);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
