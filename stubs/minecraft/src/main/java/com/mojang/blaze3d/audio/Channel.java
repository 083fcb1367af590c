// Stand-in for Mojang's Channel: one audio source a sound plays on; the stand-in has no audio device, so it only tells whether it was stopped.
package com.mojang.blaze3d.audio;

public class Channel {
    private boolean stopped;

    public void m_83677_() { stopped = true; }

    public boolean m_83676_() { return stopped; }
}
