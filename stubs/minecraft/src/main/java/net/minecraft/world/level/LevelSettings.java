// Stand-in for Minecraft's LevelSettings: what a new world is created with: name, game mode, difficulty, cheats and rules.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

public final class LevelSettings {
    private final String levelName;
    private final GameType gameType;
    private final boolean hardcore;
    private final Difficulty difficulty;
    private final boolean allowCommands;
    private final GameRules gameRules;
    private final WorldDataConfiguration dataConfiguration;

    public LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty, boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {
        this.levelName = levelName;
        this.gameType = gameType;
        this.hardcore = hardcore;
        this.difficulty = difficulty;
        this.allowCommands = allowCommands;
        this.gameRules = gameRules;
        this.dataConfiguration = dataConfiguration;
    }

    public String m_46917_() { return levelName; }
    public GameType m_46929_() { return gameType; }
    public boolean m_46930_() { return hardcore; }
    public Difficulty m_46931_() { return difficulty; }
    public boolean m_46932_() { return allowCommands; }
    public GameRules m_46933_() { return gameRules; }
    public WorldDataConfiguration m_246291_() { return dataConfiguration; }
}
