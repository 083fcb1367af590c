// Stand-in for Forge's EventPriority: listeners of higher priority run first.
package net.minecraftforge.eventbus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
