package org.ixretia.transport.tibcorv;

import com.tibco.tibrv.TibrvException;

/**
 * <code>ExplicitCMConfirmation</code> interface defines method which can be invoked 
 * on TibrvMsg for <code>TibrvMsg.get()</code> method to explicitly confirm previously 
 * received CM message.
 * 
 * Explicit CM message confirmation has to be requested by receiver via setting 
 * <code>EXPLICIT_CONFIRMATION_REQUIRED</code> 
 * notification property to <code>Boolean.TRUE</code>.
 */
public interface ExplicitCMConfirmation {
  /**
   * Notification property name. Takes values <code>Boolean.TRUE</code> or 
   * <code>Boolean.FALSE</code>. Used by notification originator for signaling
   * to the notification buffer that explicite confirmation of CM (reliable)
   * message will be performed.
   *  
   */
  public final static String EXPLICIT_CONFIRMATION_REQUIRED = "org.ixretia.transport.tibcorv.explicitConfirmationRequired";
  /**
   * Instance  property name. Takes values implementing
   * <code>ExplicitCMConfirmation</code> interface. Set on CM (reliable)    
   * notifications which <code>EXPLICIT_CONFIRMATION_REQUIRED</code> property is set to <code>Boolean.TRUE</code>
   * the notifications subsequently enqueued into the notification buffer are continuously explicitly 
   * confirmed, which slightly lowers overall performance but ensures that received messages
   * are confirmed. 
   */
  public final static String EXPLICIT_CONFIRMATION = "org.ixretia.transport.tibcorv.explicitConfirmation";
  /**
   * Explicitelly confirm the receipt of the messages.
   * @return successful confirmation status
   * @exception com.tibco.tibrv.TibrvException an Error occured
   */
  public boolean confirm() throws TibrvException;


}
