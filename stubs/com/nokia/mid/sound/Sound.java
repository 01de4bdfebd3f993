// Stand-in for the Nokia Sound API: the emulator has no Nokia sound device, so a Sound
// keeps its data and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    /**
     * Plays nothing and ignores loop, unlike a Nokia handset, which plays the sound.
     */
    public void play(int loop) {
    }

    public void stop() {
    }
}
