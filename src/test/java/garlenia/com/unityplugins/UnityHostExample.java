package garlenia.com.unityplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.externalstorage.ExternalStorageProvider;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

// Plays the game's scripts and the device's user under Robolectric:
// mvn -q test -Dtest=UnityHostExample#CALL -Dstorage=DIR ... (see README.md)
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    // Makes DIR the device's shared storage, registers its documents provider and starts the Unity activity
    static Activity start(File storage) throws Exception
    {
        ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create("com.android.externalstorage.documents");
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();

        // The plug-in's singleton outlives a test: make it anew for this activity and storage
        Field instance = garleNia.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        return UnityPlayer.currentActivity;
    }

    // Launches the activity that the plug-in started and answers its picker with RESULT_OK and data
    static void answerPicker(Activity unity, Class<? extends Activity> started, Intent data)
    {
        Activity activity = Robolectric.buildActivity(started, shadowOf(unity).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();

        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data);
    }

    private static String property(String name)
    {
        return new File(System.getProperty(name)).getAbsolutePath();
    }

    @Test
    public void recompressAsset() throws Exception
    {
        start(new File(System.getProperty("storage")));

        AssetTools assetTools = new AssetTools();
        byte[] mod = Files.readAllBytes(Path.of(property("mod")));

        assetTools.recompressAsset(property("asset"), mod, property("bgc"), System.getProperty("prefab"), true);

        if (Boolean.getBoolean("remove"))
        {
            assetTools.recompressAsset(property("asset"), null, property("bgc"), System.getProperty("prefab"), false);
        }
    }

    @Test
    public void restoreAsset() throws Exception
    {
        start(new File(System.getProperty("storage")));

        new AssetTools().restoreAsset(property("asset"));
    }

    @Test
    public void openDirBrowser() throws Exception
    {
        Activity unity = start(new File(System.getProperty("storage")));

        garleNia.getInstance().openDirBrowser();

        answerPicker(unity, DirBrowser.class, new Intent()
                .setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    @Test
    public void pickImage() throws Exception
    {
        Activity unity = start(new File(System.getProperty("storage")));

        garleNia.getInstance().pickImage(property("path"), Boolean.getBoolean("isVideo"));

        answerPicker(unity, pick_image.class, new Intent().setData(Uri.fromFile(new File(property("picked")))));
    }

    @Test
    public void unZip() throws Exception
    {
        start(new File(System.getProperty("storage")));

        byte[] zip = Files.readAllBytes(Path.of(property("zip")));

        garleNia.getInstance().unZip(zip, System.getProperty("dir"), Integer.getInteger("count"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
