package com.ixretia.transport.tibcorv;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvFtMemberCallback;
import com.tibco.tibrv.TibrvQueue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.idoox.util.RuntimeWrappedException;
import org.ixretia.transport.tibcorv.FTMember;
import org.ixretia.transport.tibcorv.config.FTConfig;

/**
 * Fault tolerant endpoints and clients: each with an FT configuration is a member of its FT
 * group on its bus, and only an active member forwards its output. The member is put in the
 * context data under FTMember.FT_MEMBER.
 */
public class FTRegistry {

  private final TibrvQueue queue;
  /** registered member -> its TIBCO member */
  private final Map members = new HashMap();

  public FTRegistry(TibrvQueue queue) {
    this.queue = queue;
  }

  /**
   * Tells whether output may be sent: true without FT configuration, otherwise whether the
   * member of the context data (registered now if there is none) is active.
   */
  public boolean isActive(FTConfig ftConfig, Tibco.Bus bus, Map contextData, String subject) {
    if (ftConfig == null) {
      return true;
    }
    FTMember member = (FTMember) contextData.get(FTMember.FT_MEMBER);
    if (member == null) {
      member = (FTMember) register(ftConfig, bus, contextData, subject);
    }
    return member.isActive();
  }

  /**
   * Joins the FT group of the configuration.
   * @return the key to unregister the member with
   */
  public synchronized Object register(FTConfig ftConfig, Tibco.Bus bus, Map contextData, String subject) {
    Member member = new Member();
    try {
      TibrvFtMember tibrvMember = new TibrvFtMember(queue, member, bus.rvdTransport, ftConfig.getGroupName(),
          value(ftConfig.getWeight(), 50), value(ftConfig.getActiveGoal(), 1),
          value(ftConfig.getHeartbeatInterval(), 1.5), value(ftConfig.getPreparationInterval(), 0),
          value(ftConfig.getActivationInterval(), 4.8), subject);
      members.put(member, tibrvMember);
    }
    catch (TibrvException e) {
      throw new RuntimeWrappedException("Failed to join FT group " + ftConfig.getGroupName() + ".", e);
    }
    contextData.put(FTMember.FT_MEMBER, member);
    return member;
  }

  public synchronized void unregister(Object key) {
    TibrvFtMember tibrvMember = (TibrvFtMember) members.remove(key);
    if (tibrvMember != null) {
      tibrvMember.destroy();
    }
  }

  public synchronized void destroy() {
    for (Iterator i = members.values().iterator(); i.hasNext();) {
      ((TibrvFtMember) i.next()).destroy();
    }
    members.clear();
  }

  private static int value(Integer i, int defaultValue) {
    return i == null ? defaultValue : i.intValue();
  }

  private static double value(Float f, double defaultValue) {
    return f == null ? defaultValue : f.doubleValue();
  }

  /** A member, active between its activation and deactivation. */
  private static class Member implements FTMember, TibrvFtMemberCallback {
    private volatile boolean active = false;

    public boolean isActive() {
      return active;
    }

    public void onFtAction(TibrvFtMember member, String groupName, int action) {
      if (action == TibrvFtMember.ACTIVATE) {
        active = true;
      }
      else if (action == TibrvFtMember.DEACTIVATE) {
        active = false;
      }
    }
  }
}
