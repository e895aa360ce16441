/*
 * Adds a column to a table only when ProcessDB reports that it is absent, passing along the given
 * type.
 */
package com.github.calneria.deathpenalty.database;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;

public class CheckColumn {
    protected DeathPenaltyPlugin plugin;
    public CheckColumn(DeathPenaltyPlugin plugin) {
        this.plugin = plugin;
    }

    public void UpdateDeathLocationDB(String db,String columnName,String type) {
        boolean database = new ProcessDB(plugin).isFieldExist(db,columnName);
        if (database)return;
        new ProcessDB(plugin).addField(db,columnName,type);
        // This runs only after a column was added, and it logs at SEVERE level.
        plugin.getLogger().severe("Database has been updated ");
    }
}
