// Stand-in for Minecraft's User: the signed-in account.
package net.minecraft.client;

public class User {
    public enum Type { LEGACY, MOJANG, MSA }

    private final String name, uuid, accessToken;
    private final Type type;

    public User(String name, String uuid, String accessToken, Type type) { this.name = name; this.uuid = uuid; this.accessToken = accessToken; this.type = type; }

    public String m_92546_() { return name; }
    public String m_92545_() { return uuid; }
    public String m_92547_() { return accessToken; }
    public Type m_168638_() { return type; }
}
