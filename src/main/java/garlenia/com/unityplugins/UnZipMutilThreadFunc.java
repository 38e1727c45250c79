/*
 * Extracts an in-memory zip into a folder under garleNia's GAME_FILES path and hands each file's
 * bytes to a Handler to write later. The constructor creates the folder and calls handleZipEntry
 * countFile times. The first call reads every entry from the shared stream, and each posted write
 * calls handleZipEntry again, which then finds no entries left.
 */
package garlenia.com.unityplugins;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class UnZipMutilThreadFunc
{
    private String output;
    private ZipInputStream zis;
    /**
     * Counts writes that have been posted but have not yet run; writeDocumentFile raises it and
     * each finished write lowers it.
     */
    private int countThreadPool;

    public UnZipMutilThreadFunc(byte[] buffer, String outputDir, int countFile)
    {
        output = outputDir;

        zis = new ZipInputStream(new ByteArrayInputStream(buffer));

        garleNia.getInstance().mkDir(garleNia.getInstance().GAME_FILES+outputDir);

        for (int i = 0; i < countFile; i++)
        {
            handleZipEntry();
        }
    }

    private void handleZipEntry()
    {
        try
        {
            ZipEntry entry;
            String outputRoot = new File(garleNia.getInstance().GAME_FILES+output).getCanonicalPath() + File.separator;

            while ((entry = zis.getNextEntry()) != null)
            {
                byte[] buf = new byte[8192];

                String filePath = garleNia.getInstance().GAME_FILES+output + "/" + entry.getName();

                // Entries whose canonical path falls outside the output folder, such as ../x, are
                // skipped.
                if (!new File(filePath).getCanonicalPath().startsWith(outputRoot))
                {
                    continue;
                }

                if (entry.isDirectory())
                {
                    AndroidUtility.createDirectory(filePath);

                } else
                {
                    AndroidUtility.createParentDirectory(filePath);
                }

                if (entry.isDirectory())
                {
                    continue;
                }

                Log.e("FILE ZIP", filePath);

                File file = new File(filePath);

                AndroidUtility.createFile(file.getParentFile().getPath(), file.getName());

                int len = -1;

                // The whole entry goes into memory because the stream moves on to the next entry
                // before the posted write runs.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                while ((len = zis.read(buf)) != -1)
                {
                    outputStream.write(buf, 0, len);
                }

                FileOutputStream fileOutputStream = AndroidUtility
                        .getFileOutputStream(filePath);

                writeDocumentFile(outputStream.toByteArray(), fileOutputStream);
            }

        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void closeZipInputStream()
    {
        try
        {
            zis.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void writeDocumentFile(final byte[] bytes, final FileOutputStream fos)
    {
        countThreadPool++;

        // new Handler() binds to the calling thread's Looper, so the write runs later on that
        // thread; the Runnable owns fos and closes it.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e("WIRTE", "LENGTH " + bytes.length);

                try
                {
                    fos.write(bytes, 0, bytes.length);
                    fos.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }

                countThreadPool--;

                handleZipEntry();
            }
        });
    }
}
