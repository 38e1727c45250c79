package garlenia.com.unityplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickImageTest
{
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Activity unity;
    private File path;

    @Before
    public void setUp() throws Exception
    {
        unity = UnityHostExample.start(storage.getRoot());
        path = new File(garleNia.getInstance().GAME_FILES + "Avatar/picked");
    }

    private File picked(String name, byte[] bytes) throws Exception
    {
        File file = new File(storage.newFolder(), name);
        Files.write(file.toPath(), bytes);

        return file;
    }

    @Test
    public void imageLandsAsJpeg() throws Exception
    {
        Bitmap image = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);

        garleNia.getInstance().pickImage(path.getPath(), false);
        UnityHostExample.answerPicker(unity, pick_image.class, new Intent().setData(Uri.fromFile(picked("red.png", png.toByteArray()))));

        byte[] jpeg = Files.readAllBytes(path.toPath());
        Bitmap landed = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        assertEquals(7, landed.getWidth());
        assertEquals(5, landed.getHeight());
        assertEquals(List.of("Main Camera callback_image_picked done"), UnityPlayer.messages);
    }

    @Test
    public void videoLandsByteForByte() throws Exception
    {
        byte[] video = new byte[10000];
        for (int i = 0; i < video.length; i++)
        {
            video[i] = (byte) (i * 31);
        }

        garleNia.getInstance().pickImage(path.getPath(), true);
        UnityHostExample.answerPicker(unity, pick_image.class, new Intent().setData(Uri.fromFile(picked("clip.mp4", video))));

        assertArrayEquals(video, Files.readAllBytes(path.toPath()));
        assertEquals(List.of("Main Camera callback_video_picked done"), UnityPlayer.messages);
    }

    @Test
    public void videoThatCannotBeReadSendsOnlyError() throws Exception
    {
        garleNia.getInstance().pickImage(path.getPath(), true);
        UnityHostExample.answerPicker(unity, pick_image.class, new Intent().setData(Uri.fromFile(new File(storage.getRoot(), "gone.mp4"))));

        assertEquals(List.of("Main Camera callback_video_picked error"), UnityPlayer.messages);
    }

    @Test
    public void cancelledPickWritesAndSendsNothing() throws Exception
    {
        garleNia.getInstance().pickImage(path.getPath(), false);
        Activity activity = Robolectric.buildActivity(pick_image.class, shadowOf(unity).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", gallery.getType());

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);

        assertFalse(path.exists());
        assertTrue(UnityPlayer.messages.isEmpty());
        assertTrue(activity.isFinishing());
    }
}
