/*
 * Describes this member's place in a fault-tolerant group, reached from client and endpoint
 * configurations through getFt; whole-number weight and goal settings sit beside fractional
 * interval settings.
 */
package org.ixretia.transport.tibcorv.config;

public interface FTConfig {
  public String getGroupName();

  public void setGroupName(String groupName);

  public Integer getWeight();

  public void setWeight(Integer weight);

  public Integer getActiveGoal();

  public void setActiveGoal(Integer activeGoal);

  /**
   * The intervals are Float, unlike the Integer millisecond values used elsewhere in this package.
   */
  public Float getHeartbeatInterval();

  public void setHeartbeatInterval(Float heartbeatInterval);

  public Float getActivationInterval();

  public void setActivationInterval(Float activationInterval);

  public Float getPreparationInterval();

  public void setPreparationInterval(Float preparationInterval);

}
