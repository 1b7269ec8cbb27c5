/*
 * Copies the six FT settings from the source into a fixed snapshot; the getters return the copied
 * values, nulls included, and every setter discards its argument. It is built when a client or
 * endpoint source carries an FT section, while an FT section inherited from a parent is reused as
 * it is.
 */
package com.ixretia.transport.tibcorv.config;

import org.ixretia.transport.tibcorv.config.FTConfig;

public class CachedFTConfig implements FTConfig {

    String groupName;
    Integer weight;
    Integer activeGoal;
    Float heartbeatInterval;
    Float activationInterval;
    Float preparationInterval;

    /**
     * The group name, weight and goal are copied together with the three float intervals, with no
     * range check or default.
     */
    public CachedFTConfig(FTConfig src) {
        groupName = src.getGroupName();
        weight = src.getWeight();
        activeGoal = src.getActiveGoal();
        heartbeatInterval = src.getHeartbeatInterval();
        activationInterval = src.getActivationInterval();
        preparationInterval = src.getPreparationInterval();
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
    }

    public Integer getActiveGoal() {
        return activeGoal;
    }

    public void setActiveGoal(Integer activeGoal) {
    }

    public Float getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public void setHeartbeatInterval(Float heartbeatInterval) {
    }

    public Float getActivationInterval() {
        return activationInterval;
    }

    public void setActivationInterval(Float activationInterval) {
    }

    public Float getPreparationInterval() {
        return preparationInterval;
    }

    public void setPreparationInterval(Float preparationInterval) {
    }
}
