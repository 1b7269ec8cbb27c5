package org.ixretia.transport.tibcorv.config;

/**
 * Settings for one listener in a distributed queue group. The correspondent name identifies the
 * group, and the weights and task count set this listener's part as worker or scheduler.
 */
public interface DQConfig {
  /**
   * identifies this group of listener endpoint.
   */
  public String getCorrespondentName();

  /**
    * identifies this group of listener endpoint.
    */
  public void setCorrespondentName(String correspondentName);

  /**
   * explicit weight for this worker.
   */
  public Integer getWorkerWeight();

  /**
    * explicit weight for this worker.
    */
  public void setWorkerWeight(Integer workerWeight);

  /**
   * desired number of requested tasks.
   */
  public Integer getWorkerTasks();

  /**
    * desired number of requested tasks.
    */
  public void setWorkerTasks(Integer workerTasks);

  /**
   * explicit weight for the scheduler. 0 means say this listener does
   * not play role of scheduler in whole group. This is doesn't mean that
   * this listeners cannot become a scheduler when currently elected scheduler
   * stops executing or becomes unavailable.
   */
  public Integer getSchedulerWeight();

  /**
    * explicit weight for the scheduler. 0 means say this listener does
    * not play role of scheduler in whole group. This is doesn't mean that
    * this listeners cannot become a scheduler when currently elected scheduler
    * stops executing or becomes unavailable.
    */
  public void setSchedulerWeight(Integer schedulerWeight);

  /**
   * Held as a Float, unlike the Integer millisecond settings elsewhere in this package. Its unit
   * is not stated here.
   */
  public Float getSchedulerHeartbeat();

  public void setSchedulerHeartbeat(Float schedulerHeartbeat);

  /**
   * Float like the scheduler heartbeat. Keep the two in step when changing either.
   */
  public Float getSchedulerActivation();

  public void setSchedulerActivation(Float schedulerActivation);

}
