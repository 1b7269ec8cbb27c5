/*
 * Copies the six DQ settings from the source into a fixed snapshot whose getters return the copied
 * values, including any nulls the source left unset. Each setter discards its argument, so the
 * snapshot cannot change after construction. It defines no equals or hashCode, so two snapshots
 * compare by identity.
 */
package com.ixretia.transport.tibcorv.config;

import org.ixretia.transport.tibcorv.config.DQConfig;

public class CachedDQConfig implements DQConfig {

    String correspondentName;
    Integer workerWeight;
    Integer workerTasks;
    Integer schedulerWeight;
    Float schedulerHeartbeat;
    Float schedulerActivation;

    /**
     * Values are copied as the same boxed objects, so a null from the source stays null here
     * rather than turning into zero.
     */
    public CachedDQConfig(DQConfig src) {
        correspondentName = src.getCorrespondentName();
        workerWeight = src.getWorkerWeight();
        workerTasks = src.getWorkerTasks();
        schedulerWeight = src.getSchedulerWeight();
        schedulerHeartbeat = src.getSchedulerHeartbeat();
        schedulerActivation = src.getSchedulerActivation();
    }

    public String getCorrespondentName() {
        return correspondentName;
    }

    public void setCorrespondentName(String correspondentName) {
    }

    public Integer getWorkerWeight() {
        return workerWeight;
    }

    public void setWorkerWeight(Integer workerWeight) {
    }

    public Integer getWorkerTasks() {
        return workerTasks;
    }

    public void setWorkerTasks(Integer workerTasks) {
    }

    public Integer getSchedulerWeight() {
        return schedulerWeight;
    }

    public void setSchedulerWeight(Integer schedulerWeight) {
    }

    public Float getSchedulerHeartbeat() {
        return schedulerHeartbeat;
    }

    public void setSchedulerHeartbeat(Float schedulerHeartbeat) {
    }

    public Float getSchedulerActivation() {
        return schedulerActivation;
    }

    public void setSchedulerActivation(Float schedulerActivation) {
    }
}
