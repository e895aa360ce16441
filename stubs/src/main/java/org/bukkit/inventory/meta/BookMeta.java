// Stand-in for the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.inventory.meta;

public interface BookMeta extends ItemMeta {

    boolean setTitle(String title);

    void setAuthor(String author);

    void setGeneration(Generation generation);

    void setPage(int page, String data);

    void addPage(String... pages);

    enum Generation {
        ORIGINAL,
        COPY_OF_ORIGINAL,
        COPY_OF_COPY,
        TATTERED
    }
}
