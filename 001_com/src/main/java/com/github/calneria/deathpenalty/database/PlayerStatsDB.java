/*
 * ORMLite entity for the PlayerStatsDB table, storing a player's UUID as text, their name, a death
 * count and a money-lost amount, each non-key column having a getter and setter.
 */
package com.github.calneria.deathpenalty.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "PlayerStatsDB")
public class PlayerStatsDB {

    /**
     * ORMLite generates this key on create, and it has no accessor here.
     */
    @DatabaseField(generatedId = true)
    protected Integer id;
    /**
     * Kept as a String rather than a UUID object.
     */
    @DatabaseField
    protected String uuid;

    @DatabaseField
    protected String player_name;

    /**
     * These use wrapper types, so a row whose values were never set holds null rather than zero.
     */
    @DatabaseField
    protected Integer total_death;

    @DatabaseField
    protected Double total_money_lost;


    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }


    public String getPlayer_name() {
        return player_name;
    }

    public void setPlayer_name(String player_name) {
        this.player_name = player_name;
    }

    public Integer getTotal_death() {
        return total_death;
    }

    public void setTotal_death(Integer total_death) {
        this.total_death = total_death;
    }

    public Double getTotal_money_lost() {
        return total_money_lost;
    }

    public void setTotal_money_lost(Double total_money_lost) {
        this.total_money_lost = total_money_lost;
    }
}
