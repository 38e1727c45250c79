/*
 * Lets the user pick an image or a video and saves it to a path supplied by the caller. onCreate
 * reads the path and isVideo extras and opens a chooser. onActivityResult re-encodes a picked
 * image as JPEG or copies a picked video unchanged, reports done or error to Unity on Main Camera,
 * and closes the activity.
 */
package garlenia.com.unityplugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class pick_image extends Activity
{
    /**
     * Set once from the launching intent; it picks the MIME type, the save branch and the callback
     * name.
     */
    private boolean isVideo;
    private Bitmap bitmap = null;
    private byte[] bytes = null;
    private String path = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        path = getIntent().getStringExtra("path");
        isVideo = getIntent().getBooleanExtra("isVideo", false);

        FromCard();
    }

    /**
     * Asks a camera app to write the photo straight to the given file through EXTRA_OUTPUT, under
     * request code 1.
     */
    public void FromCamera(String path)
    {
        Log.i("camera", "startCameraActivity()");

        File file = new File(path);
        Uri outputFileUri = Uri.fromFile(file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        startActivityForResult(intent, 1);
    }

    public void FromCard()
    {
        Intent intent = new Intent(Intent.ACTION_PICK, isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        intent.setType(isVideo ? "video/*" : "image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, "Chọn Video"), 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result with data for request 2 saves anything or sends a callback; a
        // cancelled pick just finishes, and Unity gets no message.
        if (requestCode == 2)
        {
            if (resultCode == RESULT_OK)
            {
                if (data != null)
                {
                    Uri selectedUri = data.getData();

                    if (!isVideo)
                    {
                        byte[] buffer = AndroidUtility.readFileBytes(selectedUri);

                        // Decoding and then compressing at quality 100 turns any decodable image
                        // format into JPEG before it is saved.
                        bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();

                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                        bytes = stream.toByteArray();

                        try
                        {
                            OutputStream outputStream = AndroidUtility.getFileOutputStream(path);

                            outputStream.write(bytes);
                            outputStream.close();

                            callbackMessage("done");
                        } catch (FileNotFoundException e)
                        {
                            e.printStackTrace();

                            callbackMessage("error");
                        } catch (IOException e)
                        {
                            e.printStackTrace();

                            callbackMessage("error");
                        }
                    } else
                    {
                        try
                        {
                            // Videos skip decoding and are copied byte for byte.
                            copy(selectedUri, path);

                            callbackMessage("done");
                        } catch (IOException e)
                        {
                            callbackMessage("error");

                            e.printStackTrace();

                        }
                    }
                }
            }
        }

        finish();
    }

    /**
     * Creates the destination file when it is missing, then moves the source's full size from
     * offset 0 through file channels.
     */
    public void copy(Uri selectedUri, String path) throws IOException
    {
        FileInputStream inputStream = (FileInputStream) getContentResolver().openInputStream(selectedUri);

        File destination;

        if (!AndroidUtility.isFile(path))
        {
            destination = new File(path);

            AndroidUtility.createFile(destination.getParentFile().getPath(), destination.getName());
        }

        FileOutputStream outputStream = AndroidUtility.getFileOutputStream(path);
        FileChannel src = inputStream.getChannel();
        FileChannel dest = outputStream.getChannel();

        src.transferTo(0, src.size(), dest);

        inputStream.close();
        outputStream.close();
    }

    /**
     * Builds the Unity method name from isVideo, giving callback_video_picked when a video was
     * requested.
     */
    private void callbackMessage(String message)
    {
        UnityPlayer.UnitySendMessage("Main Camera", "callback_" + (isVideo ? "video" : "image") + "_picked", message);
    }
}
