/*
 * Lets the user grant persistent access to a folder through the system folder picker, opened at
 * Android/data on primary storage, and tells Unity whether that folder holds a child named
 * AOV_DOCUMENT_PATH. onCreate starts the picker at once. onActivityResult takes the granted
 * permission, lists the folder's children, sends true or false to the callbackDocument method of
 * the Main Camera object and closes the activity.
 */
package garlenia.com.unityplugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.documentfile.provider.DocumentFile;

import com.unity3d.player.UnityPlayer;

public class DirBrowser extends Activity
{
    /**
     * Each child name is lower-cased before comparing, so the match ignores case; this value is
     * already lower case.
     */
    static final String AOV_DOCUMENT_PATH = "com.garena.game.kgvn";

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        OpenDir();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void OpenDir()
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata");

        // Builds a document URI for the Android/data folder to give the picker as its starting
        // location.
        Uri finalUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));

        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, finalUri);

        startActivityForResult(intent, 781);
    }

    @SuppressLint("WrongConstant")
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        if (requestCode == 781 && resultCode == RESULT_OK)
        {
            Uri uri = data.getData();

            // Only the read and write bits of the returned flags are kept, and
            // takePersistableUriPermission holds that grant across restarts.
            final int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

            getContentResolver().takePersistableUriPermission(uri, takeFlags);

            DocumentFile documentFile = DocumentFile.fromTreeUri(garleNia.getInstance().__Context,
                    uri);

            DocumentFile[] files = documentFile.listFiles();

            boolean exist = false;

            // A match sends true and stops the scan; if no child matches, the single false message
            // below is sent.
            for (DocumentFile f : files)
            {
                if (f.getName().toLowerCase().equals(AOV_DOCUMENT_PATH))
                {
                    UnityPlayer.UnitySendMessage("Main Camera", "callbackDocument", "true");
                    exist = true;
                    break;
                }
            }

            if (!exist)
            {
                UnityPlayer.UnitySendMessage("Main Camera", "callbackDocument", "false");
            }

            finish();
        } else if (requestCode == 781)
        {
            UnityPlayer.UnitySendMessage("Main Camera", "callbackDocument", "false");
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
