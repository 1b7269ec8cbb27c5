package org.ixretia.transport.tibcorv;

/**
 * <code>FTMember</code> interface defines method which can be invoked 
 * on TibrvMsg for <code>TibrvMsg.get()</code> method to get information
 * about current receiver group state (group member states).
 *
 */
public interface FTMember {

  /**
   * Notification property name. Takes <code>org.ixretia.transport.tibcorv.FTMember</code> value
   * which can be used to determine current state (active or standby)
   * of this receiver in redundant receiver group.
   *  
   */
  public final static String FT_MEMBER = "org.ixretia.transport.tibcorv.ftMember";
  /**
   * Test if the receiver is active in the receiver group.
   * @return true if active, false otherwise
   */
  public boolean isActive();

}
