// Stand-in for the Facebook SDK's CallbackManager, which can't run here: the real SDK needs the
// Facebook app or its login web page on the device. This stand-in's LoginManager delivers its
// results itself, so no activity result belongs to it.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    /**
     * Returns false: the stand-in login never goes through an activity result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
