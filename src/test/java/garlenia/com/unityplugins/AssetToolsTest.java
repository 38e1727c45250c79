package garlenia.com.unityplugins;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AssetToolsTest
{
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private File asset;
    private File bgc;
    private byte[] original;

    // A zip of name, content pairs; a name ending in "/" is a folder
    static byte[] zip(String... namesAndContents) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (int i = 0; i < namesAndContents.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(UTF_8));
            }
        }

        return bytes.toByteArray();
    }

    private Map<String, String> entries() throws Exception
    {
        Map<String, String> entries = new LinkedHashMap<>();

        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(asset.toPath()))))
        {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
            {
                entries.put(entry.getName(), new String(zip.readAllBytes(), UTF_8));
            }
        }

        return entries;
    }

    private String read(String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(bgc, name).toPath()), UTF_8);
    }

    @Before
    public void setUp() throws Exception
    {
        UnityHostExample.start(storage.getRoot());

        File files = new File(garleNia.getInstance().GAME_FILES);
        asset = new File(files, "Resources/Actor.assetbundle");
        bgc = new File(files, "Resources/BGC");
        original = zip("Prefab_Characters/", "",
                "Prefab_Characters/Prefab_Hero/111/Skin.prefab", "skin",
                "Prefab_Characters/Prefab_Hero/111/Anim.prefab", "anim",
                "Prefab_Characters/Prefab_Hero/222/Skin.prefab", "other hero");

        assertTrue(new File(bgc, "Databin").mkdirs());
        Files.write(asset.toPath(), original);
        Files.write(new File(bgc, "Databin/Actor.bytes").toPath(), "the game's own actor".getBytes(UTF_8));
    }

    private byte[] mod() throws Exception
    {
        return zip("Ages/Prefab_Hero/111/Skin.prefab", "mod skin",
                "Ages/Prefab_Hero/111/Effect.prefab", "mod effect",
                "Databin/Actor.bytes", "mod actor",
                "Databin/Sound.bytes", "mod sound");
    }

    @Test
    public void installsModIntoAsset() throws Exception
    {
        new AssetTools().recompressAsset(asset.getPath(), mod(), bgc.getPath(), "111", true);

        List<String> names = new ArrayList<>(entries().keySet());
        assertEquals("_LOOK", names.get(0));
        assertEquals("mod skin", entries().get("Prefab_Characters/Prefab_Hero/111/Skin.prefab"));
        assertEquals("anim", entries().get("Prefab_Characters/Prefab_Hero/111/Anim.prefab"));
        assertEquals("other hero", entries().get("Prefab_Characters/Prefab_Hero/222/Skin.prefab"));
        assertEquals("mod effect", entries().get("Prefab_Characters/Prefab_Hero/111/Effect.prefab"));
        assertEquals("mod actor", read("Databin/Actor.bytes"));
        assertEquals("the game's own actor", read("Databin/Actor.bytes.bak"));
        assertEquals("mod sound", read("Databin/Sound.bytes"));
        assertTrue(!new File(bgc, "Databin/Sound.bytes.bak").exists() && !new File(asset + ".NEW").exists());
    }

    @Test
    public void removesModFromAsset() throws Exception
    {
        AssetTools assetTools = new AssetTools();
        assetTools.recompressAsset(asset.getPath(), mod(), bgc.getPath(), "111", true);
        // Installed again, the hero's entries already hold the mod: the first install's originals are kept
        assetTools.recompressAsset(asset.getPath(), mod(), bgc.getPath(), "111", true);

        assetTools.recompressAsset(asset.getPath(), null, bgc.getPath(), "111", false);

        assertEquals("skin", entries().get("Prefab_Characters/Prefab_Hero/111/Skin.prefab"));
        assertEquals("anim", entries().get("Prefab_Characters/Prefab_Hero/111/Anim.prefab"));
        assertEquals("the game's own actor", read("Databin/Actor.bytes"));
    }

    @Test
    public void modWithoutHeroEntriesLeavesAssetAsItWas() throws Exception
    {
        new AssetTools().recompressAsset(asset.getPath(), zip("Databin/Actor.bytes", "mod actor"), bgc.getPath(), "111", true);

        assertArrayEquals(original, Files.readAllBytes(asset.toPath()));
    }

    @Test
    public void removingWhatWasNeverInstalledLeavesAssetAsItWas() throws Exception
    {
        new AssetTools().recompressAsset(asset.getPath(), null, bgc.getPath(), "111", false);

        assertArrayEquals(original, Files.readAllBytes(asset.toPath()));
    }

    @Test
    public void restoreAssetKeepsBackupThenPutsOriginalBack() throws Exception
    {
        AssetTools assetTools = new AssetTools();
        assetTools.restoreAsset(asset.getPath());
        assertArrayEquals(original, Files.readAllBytes(new File(asset + ".BAK").toPath()));

        assetTools.recompressAsset(asset.getPath(), mod(), bgc.getPath(), "111", true);
        assetTools.restoreAsset(asset.getPath());

        assertArrayEquals(original, Files.readAllBytes(asset.toPath()));
    }
}
