// Stand-in for Forge's ForgeI18n: formats a translated message with its arguments.
package net.minecraftforge.common;

import java.text.MessageFormat;
import net.minecraft.locale.Language;

public class ForgeI18n {
    public static String parseMessage(String key, Object... args) {
        return new MessageFormat(Language.m_128107_().m_6834_(key)).format(args);
    }
}
