package garlenia.com.unityplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirBrowserTest
{
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private List<String> grantAndroidData(String... folders) throws Exception
    {
        Activity unity = UnityHostExample.start(storage.getRoot());

        for (String folder : folders)
        {
            assertTrue(new File(storage.getRoot(), "Android/data/" + folder).mkdirs());
        }

        garleNia.getInstance().openDirBrowser();
        UnityHostExample.answerPicker(unity, DirBrowser.class, new Intent()
                .setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

        return UnityPlayer.messages;
    }

    @Test
    public void tellsUnityTheGameFolderIsThere() throws Exception
    {
        assertEquals(List.of("Main Camera callbackDocument true"), grantAndroidData("com.other.app", "com.garena.game.kgvn"));
    }

    @Test
    public void tellsUnityTheGameFolderIsMissing() throws Exception
    {
        assertEquals(List.of("Main Camera callbackDocument false"), grantAndroidData("com.other.app"));
    }

    @Test
    public void cancelledPickerTellsUnityFalseAndCloses() throws Exception
    {
        Activity unity = UnityHostExample.start(storage.getRoot());

        garleNia.getInstance().openDirBrowser();
        Activity activity = Robolectric.buildActivity(DirBrowser.class, shadowOf(unity).getNextStartedActivity()).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertEquals(List.of("Main Camera callbackDocument false"), UnityPlayer.messages);
        assertTrue(activity.isFinishing());
    }
}
