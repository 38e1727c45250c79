package garlenia.com.unityplugins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UnZipTest
{
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private String read(String name) throws Exception
    {
        return Files.readString(new File(garleNia.getInstance().GAME_FILES + "Skins/" + name).toPath());
    }

    @Test
    public void zipLandsWholeInGameFiles() throws Exception
    {
        UnityHostExample.start(storage.getRoot());
        byte[] zip = AssetToolsTest.zip("Hero/", "", "Hero/Skin/", "", "Hero/Skin/a.bytes", "skin a",
                "Hero/b.bytes", "hero b", "c.bytes", "c".repeat(20000));

        garleNia.getInstance().unZip(zip, "Skins", 5);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("skin a", read("Hero/Skin/a.bytes"));
        assertEquals("hero b", read("Hero/b.bytes"));
        assertEquals("c".repeat(20000), read("c.bytes"));
    }
}
