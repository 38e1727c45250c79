package garlenia.com.unityplugins;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

public class garleNia
{
    private static garleNia instance;

    public Context __Context = UnityPlayer.currentActivity;
    public final String GAME_FILES = Environment.getExternalStorageDirectory() + "/Android/data/"
            + DirBrowser.AOV_DOCUMENT_PATH + "/files/";

    public static garleNia getInstance()
    {
        if (instance == null)
        {
            instance = new garleNia();
        }

        return instance;
    }

    public void mkDir(String path)
    {
        AndroidUtility.createDirectory(path);
    }

    public void openDirBrowser()
    {
        __Context.startActivity(new Intent(__Context, DirBrowser.class));
    }

    public void pickImage(String path, boolean isVideo)
    {
        Intent intent = new Intent(__Context, pick_image.class);

        intent.putExtra("path", path);
        intent.putExtra("isVideo", isVideo);

        __Context.startActivity(intent);
    }

    public void unZip(byte[] buffer, String outputDir, int countFile)
    {
        new UnZipMutilThreadFunc(buffer, outputDir, countFile);
    }
}
