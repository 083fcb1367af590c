// Stand-in for Forge's PlayLevelSoundEvent: a level is about to play a sound; listeners may change or drop it.
package net.minecraftforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.LevelEvent;

public abstract class PlayLevelSoundEvent extends LevelEvent {
    private Holder<SoundEvent> sound;
    private SoundSource source;
    private float newVolume;
    private float newPitch;

    protected PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        super(level);
        this.sound = sound;
        this.source = source;
        this.newVolume = volume;
        this.newPitch = pitch;
    }

    /** The sound, or null when a listener dropped it. */
    public Holder<SoundEvent> getSound() { return sound; }
    public void setSound(Holder<SoundEvent> value) { sound = value; }
    public SoundSource getSource() { return source; }
    public float getNewVolume() { return newVolume; }
    public void setNewVolume(float value) { newVolume = value; }
    public float getNewPitch() { return newPitch; }
    public void setNewPitch(float value) { newPitch = value; }

    /** A sound played at a position. */
    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
            super(level, sound, source, volume, pitch);
            this.position = position;
        }

        public Vec3 getPosition() { return position; }
    }
}
