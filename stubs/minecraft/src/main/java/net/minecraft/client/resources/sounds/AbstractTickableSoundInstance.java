// Stand-in for Minecraft's AbstractTickableSoundInstance: a sound advanced every tick until it stops.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) { super(sound, source, random); }

    @Override public boolean m_7784_() { return true; }

    public boolean m_7801_() { return stopped; }

    protected final void m_119609_() { stopped = true; }

    /** One tick of the sound. */
    public abstract void m_7788_();
}
