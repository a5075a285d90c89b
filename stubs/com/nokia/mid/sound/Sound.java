// Stand-in for the Nokia UI API's Sound: the phone's speaker, a device this host does not have; it plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void release() {
    }
}
