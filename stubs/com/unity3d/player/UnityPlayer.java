package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's player class, which only a Unity game has: the members the SDK uses.
 * UnitySendMessage prints what it is sent and keeps it in messages.
 */
public class UnityPlayer {

    /**
     * Set by the Unity game while it runs.
     */
    public static Activity currentActivity;

    /**
     * Each message sent, as {gameObject, method, message}.
     */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    /**
     * Reaches no GameObject, unlike Unity, which delivers the message to that object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity " + gameObject + "." + method + "(" + message + ")");
        messages.add(new String[]{gameObject, method, message});
    }
}
