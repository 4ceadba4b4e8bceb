/*
 * Stand-in for Firebase's Unity messaging activity, the Unity player activity that LaunchActivity
 * extends: like Unity's, it makes itself Unity's current activity.
 */
package com.google.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class MessagingUnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Firebase's activity, this creates no Unity player view.
        UnityPlayer.currentActivity = this;
    }
}
