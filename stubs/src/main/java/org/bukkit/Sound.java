// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit;

public enum Sound implements Keyed {
    BLOCK_AMETHYST_BLOCK_CHIME("block.amethyst_block.chime"),
    BLOCK_ANVIL_LAND("block.anvil.land"),
    BLOCK_ANVIL_USE("block.anvil.use"),
    BLOCK_BEACON_ACTIVATE("block.beacon.activate"),
    BLOCK_BEACON_DEACTIVATE("block.beacon.deactivate"),
    BLOCK_BEACON_POWER_SELECT("block.beacon.power_select"),
    BLOCK_CHEST_OPEN("block.chest.open"),
    BLOCK_CHEST_CLOSE("block.chest.close"),
    BLOCK_ENCHANTMENT_TABLE_USE("block.enchantment_table.use"),
    BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"),
    BLOCK_NOTE_BLOCK_BELL("block.note_block.bell"),
    BLOCK_NOTE_BLOCK_CHIME("block.note_block.chime"),
    BLOCK_NOTE_BLOCK_HARP("block.note_block.harp"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    ENTITY_ELDER_GUARDIAN_CURSE("entity.elder_guardian.curse"),
    ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_GENERIC_EXPLODE("entity.generic.explode"),
    ENTITY_ITEM_BREAK("entity.item.break"),
    ENTITY_ITEM_PICKUP("entity.item.pickup"),
    ENTITY_PLAYER_DEATH("entity.player.death"),
    ENTITY_PLAYER_HURT("entity.player.hurt"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_VILLAGER_NO("entity.villager.no"),
    ENTITY_VILLAGER_TRADE("entity.villager.trade"),
    ENTITY_VILLAGER_YES("entity.villager.yes"),
    ENTITY_WITHER_SPAWN("entity.wither.spawn"),
    ITEM_ARMOR_EQUIP_NETHERITE("item.armor.equip_netherite"),
    ITEM_BOOK_PAGE_TURN("item.book.page_turn"),
    ITEM_SHIELD_BLOCK("item.shield.block"),
    ITEM_TOTEM_USE("item.totem.use"),
    UI_BUTTON_CLICK("ui.button.click"),
    UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
