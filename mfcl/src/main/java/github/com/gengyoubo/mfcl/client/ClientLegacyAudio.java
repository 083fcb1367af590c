/*
 * Plays sound objects from the legacy loader through the modern sound manager. An attached
 * callback wraps each legacy sound in an OriginalSound, hands it to the manager, and records it
 * with age 0 in an identity map. An end-phase tick listener ages every entry and calls finish,
 * then drops the entry, once the level is gone, the sound reports m_7801_(), or after five ticks
 * the manager no longer reports it through m_120403_. OriginalSound reads its settings
 * reflectively from the legacy object when it is built and again on every update. finish runs at
 * most once per sound, whichever path calls it first.
 */
package github.com.gengyoubo.mfcl.client;

import com.mojang.logging.LogUtils;

import github.com.gengyoubo.mfcl.bridge.LegacyAudio;
import github.com.gengyoubo.mfcl.bridge.LegacyServices;
import github.com.gengyoubo.mfcl.bridge.LegacySounds;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/** Runs old sound objects against the audio engine without translating their behaviour. */
final class ClientLegacyAudio {
    private ClientLegacyAudio() {}

    static void install(LegacyServices services) {
        // Keys are compared by reference, so two sounds that are equal in value are still tracked
        // separately.
        Map<OriginalSound, Integer> active = new IdentityHashMap<>();
        LegacyAudio.attach(services.loader(), (sound, finished) -> {
            OriginalSound instance = new OriginalSound(services, sound, finished);
            Minecraft.m_91087_().m_91106_().m_120367_(instance);
            active.put(instance, 0);
        });
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft minecraft = Minecraft.m_91087_();
            active.entrySet().removeIf(entry -> {
                // A new entry reaches age 1 on its first tick, so the engine is first queried on
                // the sixth tick.
                int age = entry.getValue() + 1;
                entry.setValue(age);
                OriginalSound sound = entry.getKey();
                // Sounds get a short grace period before the engine is asked whether they are still playing.
                if (minecraft.f_91073_ == null || sound.m_7801_()
                        || (age > 5 && !minecraft.m_91106_().m_120403_(sound))) {
                    sound.finish();
                    return true;
                }
                return false;
            });
        });
    }

    private static final class OriginalSound extends AbstractTickableSoundInstance {
        private final LegacyServices services;
        private final Object original;
        /**
         * Legacy interface classes, loaded through the legacy loader, that the reflective calls
         * below go through.
         */
        private final Class<?> type;
        private final Class<?> tickable;
        private final Runnable finished;
        /**
         * Guards finish, which both the tick listener and m_7788_ can call.
         */
        private boolean completed;

        /**
         * The sound event id comes from func_147650_b on the legacy object, converted by
         * LegacySounds.modernId. Any reflection failure is thrown from the constructor, so no
         * instance is created or tracked.
         */
        OriginalSound(LegacyServices services, Object original, Runnable finished) throws Exception {
            super(SoundEvent.m_262824_(ResourceLocation.m_135820_(LegacySounds.modernId(original.getClass()
                    .getMethod("func_147650_b").invoke(original).toString()))),
                    SoundSource.BLOCKS, RandomSource.m_216327_());
            this.services = services;
            this.original = original;
            this.finished = finished;
            type = services.loader().loadClass("net.minecraft.client.audio.ISound");
            tickable = services.loader().loadClass("net.minecraft.client.audio.ITickableSound");
            f_119578_ = (boolean) type.getMethod("func_147657_c").invoke(original);
            f_119579_ = (int) type.getMethod("func_147652_d").invoke(original);
            // Only a value whose string form is exactly "NONE" selects Attenuation.NONE; any other
            // value gives LINEAR.
            f_119580_ = "NONE"
                    .equals(type.getMethod("func_147656_j").invoke(original).toString())
                    ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
            refresh();
        }

        /**
         * Copies five float results from the legacy object into the inherited fields. It runs from
         * the constructor and again on each update that does not end the sound.
         */
        private void refresh() throws Exception {
            f_119573_ = (float) type.getMethod("func_147653_e").invoke(original);
            f_119574_ = (float) type.getMethod("func_147655_f").invoke(original);
            f_119575_ = (float) type.getMethod("func_147649_g").invoke(original);
            f_119576_ = (float) type.getMethod("func_147654_h").invoke(original);
            f_119577_ = (float) type.getMethod("func_147651_i").invoke(original);
        }

        void finish() {
            // Marks the sound complete, calls m_119609_, and notifies the legacy side through the
            // finished callback, in that order.
            if (!completed) { completed = true; m_119609_(); finished.run(); }
        }

        @Override
        public boolean m_7784_() { return tickable.isInstance(original); }

        @Override
        public void m_7788_() {
            try {
                // Runs inside inLegacy. A tickable legacy sound is updated through func_73660_a
                // and ends when func_147667_k returns true; in every other case the fields are
                // refreshed and the sound continues.
                boolean done = (boolean) services.items().inLegacy(() -> {
                    if (tickable.isInstance(original)) {
                        services.loader().loadClass("net.minecraft.server.gui.IUpdatePlayerListBox")
                                .getMethod("func_73660_a").invoke(original);
                        if ((boolean) tickable.getMethod("func_147667_k").invoke(original)) return true;
                    }
                    refresh();
                    return false;
                });
                if (done || Minecraft.m_91087_().f_91073_ == null) finish();
            } catch (Exception failure) {
                finish();
                LogUtils.getLogger().warn("MFCL original sound update failed", failure);
            }
        }
    }
}
