/*
 * Holds one configured curse definition: its type, display name, cleanse cost, permanence, the
 * potion effects it grants and the named numeric modifiers that the listeners read. Collections
 * are stored as passed and returned directly, so changes made through the getters change this
 * definition.
 */
package com.github.calneria.deathpenalty.curse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.potion.PotionEffectType;

public class DeathCurse {

    private final DeathCurseType type;
    private final String displayName;
    private double cleanseCost;
    private boolean permanent;

    /**
     * Keyed by effect type; CurseListener reads index 1 of each array as the base amplifier.
     */
    private final Map<PotionEffectType, Integer[]> potionEffects;

    private final Map<String, Double> modifiers;

    private final List<String> lore;

    public DeathCurse(DeathCurseType type, String displayName, double cleanseCost, boolean permanent,
            Map<PotionEffectType, Integer[]> potionEffects, Map<String, Double> modifiers, List<String> lore) {
        this.type = type;
        // A null display name falls back to the enum name of the type, for example FIRE.
        this.displayName = displayName != null ? displayName : type.name();
        this.cleanseCost = cleanseCost;
        this.permanent = permanent;
        // Null collections become empty ones, so the getters never return null.
        this.potionEffects = potionEffects != null ? potionEffects : new HashMap<>();
        this.modifiers = modifiers != null ? modifiers : new HashMap<>();
        this.lore = lore != null ? lore : new ArrayList<>();
    }

    public DeathCurseType getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getCleanseCost() {
        return cleanseCost;
    }

    public void setCleanseCost(double cleanseCost) {
        // Negative costs become 0.
        this.cleanseCost = Math.max(0, cleanseCost);
    }

    public boolean isPermanent() {
        return permanent;
    }

    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    public Map<PotionEffectType, Integer[]> getPotionEffects() {
        return potionEffects;
    }

    public Map<String, Double> getModifiers() {
        return modifiers;
    }

    /**
     * An absent key yields the default; the listeners pass 1.0, so a missing modifier changes
     * nothing.
     */
    public double getModifier(String key, double defaultValue) {
        return modifiers.getOrDefault(key, defaultValue);
    }

    public List<String> getLore() {
        return lore;
    }
}
