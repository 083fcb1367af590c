// Stand-in for Forge's PlaySoundSourceEvent: a sound started playing on a channel.
package net.minecraftforge.client.event.sound;

import com.mojang.blaze3d.audio.Channel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraftforge.eventbus.api.Event;

public class PlaySoundSourceEvent extends Event {
    private final SoundManager engine;
    private final SoundInstance sound;
    private final Channel channel;

    public PlaySoundSourceEvent(SoundManager engine, SoundInstance sound, Channel channel) {
        this.engine = engine;
        this.sound = sound;
        this.channel = channel;
    }

    public SoundManager getEngine() { return engine; }
    public SoundInstance getSound() { return sound; }
    public Channel getChannel() { return channel; }
}
