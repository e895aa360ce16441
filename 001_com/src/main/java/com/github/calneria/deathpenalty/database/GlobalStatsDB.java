/*
 * ORMLite entity for the GlobalStatsDB table, holding a world name with total money and total
 * death values in plain fields and accessors.
 */
package com.github.calneria.deathpenalty.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "GlobalStatsDB")
public class GlobalStatsDB {

    /**
     * ORMLite assigns this key when the row is created, so a new object can leave it null.
     */
    @DatabaseField(generatedId = true)
    protected Integer id;

    /**
     * This field has a setter but no getter in this class.
     */
    @DatabaseField
    protected String world;

    @DatabaseField
    protected Double total_money;

    /**
     * Wrapper types let these columns be null until set.
     */
    @DatabaseField
    protected Integer total_death;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setWorld(String world) {
        this.world = world;
    }

    public Double getTotal_money() {
        return total_money;
    }

    public void setTotal_money(Double total_money) {
        this.total_money = total_money;
    }

    public Integer getTotal_death() {
        return total_death;
    }

    public void setTotal_death(Integer total_death) {
        this.total_death = total_death;
    }
}
