// Stand-in for the Unity engine's UnityPlayer: the game's activity, and the messages that the plug-in
// sends to the game's scripts, printed a line each and kept for the example and the tests to read.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
    public static Activity currentActivity;
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        String line = gameObject + " " + methodName + " " + message;

        System.out.println(line);
        messages.add(line);
    }
}
