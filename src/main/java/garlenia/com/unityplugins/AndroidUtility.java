package garlenia.com.unityplugins;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// File access through the Android/data document tree that DirBrowser is granted
final class AndroidUtility
{
    private static final Uri TREE_URI = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata");

    private static ContentResolver getContentResolver()
    {
        return garleNia.getInstance().__Context.getContentResolver();
    }

    private static String normalize(String path)
    {
        return new File(path).getPath();
    }

    private static Uri getUri(String path)
    {
        String root = Environment.getExternalStorageDirectory().getPath();
        String documentId = "primary:" + normalize(path).substring(root.length()).replaceFirst("^/", "");

        return DocumentsContract.buildDocumentUriUsingTree(TREE_URI, documentId);
    }

    private static DocumentFileInfo getInfo(String path)
    {
        String[] projection = {DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE};

        try (Cursor cursor = getContentResolver().query(getUri(path), projection, null, null, null))
        {
            return cursor != null && cursor.moveToFirst() ? new DocumentFileInfo(cursor.getString(0), cursor.getString(1))
                    : new DocumentFileInfo(null, null);
        }
    }

    private static void createDocument(String parentPath, String mimeType, String name)
    {
        try
        {
            DocumentsContract.createDocument(getContentResolver(), getUri(parentPath), mimeType, name);
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    public static boolean isFile(String path)
    {
        path = normalize(path);

        if (DocumentCache.CheckDocumentFile(path))
        {
            return true;
        }

        DocumentFileInfo info = getInfo(path);

        if (info.mimeType == null || info.mimeType.equals(DocumentsContract.Document.MIME_TYPE_DIR))
        {
            return false;
        }

        DocumentCache.AddDocumentFile(path);

        return true;
    }

    public static boolean isDirectory(String path)
    {
        path = normalize(path);

        if (DocumentCache.CheckDocumentDir(path))
        {
            return true;
        }

        if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(getInfo(path).mimeType))
        {
            return false;
        }

        DocumentCache.AddDocumentDir(path);

        return true;
    }

    public static void createDirectory(String path)
    {
        File dir = new File(path);

        if (isDirectory(dir.getPath()))
        {
            return;
        }

        createDirectory(dir.getParent());
        createDocument(dir.getParent(), DocumentsContract.Document.MIME_TYPE_DIR, dir.getName());
        DocumentCache.AddDocumentDir(dir.getPath());
    }

    public static void createParentDirectory(String path)
    {
        createDirectory(new File(path).getParent());
    }

    public static void createFile(String parentPath, String name)
    {
        String path = normalize(parentPath + "/" + name);

        if (isFile(path))
        {
            return;
        }

        createDirectory(parentPath);
        createDocument(parentPath, "application/octet-stream", name);
        DocumentCache.AddDocumentFile(path);
    }

    public static FileInputStream getFileInputStream(String path) throws FileNotFoundException
    {
        return new ParcelFileDescriptor.AutoCloseInputStream(getContentResolver().openFileDescriptor(getUri(path), "r"));
    }

    public static FileOutputStream getFileOutputStream(String path) throws FileNotFoundException
    {
        File file = new File(path);

        createFile(file.getParent(), file.getName());

        return new ParcelFileDescriptor.AutoCloseOutputStream(getContentResolver().openFileDescriptor(getUri(path), "wt"));
    }

    public static void copyFile(String from, String to) throws IOException
    {
        try (InputStream input = getFileInputStream(from); FileOutputStream output = getFileOutputStream(to))
        {
            IOUtils.copy(input, output);
        }
    }

    public static void deleteFile(String path) throws FileNotFoundException
    {
        DocumentsContract.deleteDocument(getContentResolver(), getUri(path));
        DocumentCache.DeleteDocumentFile(normalize(path));
    }

    public static void renameFile(String from, String to) throws FileNotFoundException
    {
        DocumentsContract.renameDocument(getContentResolver(), getUri(from), new File(to).getName());
        DocumentCache.DeleteDocumentFile(normalize(from));
        DocumentCache.AddDocumentFile(normalize(to));
    }

    public static long getFileLength(String path)
    {
        return DocumentFile.fromSingleUri(garleNia.getInstance().__Context, getUri(path)).length();
    }

    public static long getLastModified(String path)
    {
        return DocumentFile.fromSingleUri(garleNia.getInstance().__Context, getUri(path)).lastModified();
    }

    public static byte[] readFileBytes(Uri uri)
    {
        try (InputStream input = getContentResolver().openInputStream(uri))
        {
            return IOUtils.toByteArray(input);
        } catch (IOException e)
        {
            Log.e("readFileBytes", uri.toString(), e);

            return null;
        }
    }
}
