// Stand-in for GCM's GoogleCloudMessaging, which can't run here: the real library needs the Google
// Play services app and Google's push servers. Only the token scope is used.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
