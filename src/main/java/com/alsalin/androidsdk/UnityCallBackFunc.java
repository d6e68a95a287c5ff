package com.alsalin.androidsdk;

/**
 * Sends an SDK result to Unity: the method to call on the Unity side, and its one text argument.
 */
public interface UnityCallBackFunc {

    void sendMessage(String Callfuncname, String param);

}
