/*
 * Captures the current User's three m_ values in a LegacyClientData.ClientSession, together with
 * the type string "legacy" for User.Type.LEGACY and "mojang" for every other type.
 */
package github.com.gengyoubo.mfcl.client;

import github.com.gengyoubo.mfcl.bridge.LegacyClientData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/** Reads only current modern Mojang session state. */
public final class ClientSessionBridge {
    private ClientSessionBridge() {}

    public static LegacyClientData.ClientSession capture() {
        User user = Minecraft.m_91087_().m_91094_();
        return new LegacyClientData.ClientSession(
                user.m_92546_(),
                user.m_92545_(),
                user.m_92547_(),
                user.m_168638_() == User.Type.LEGACY ? "legacy" : "mojang");
    }
}
