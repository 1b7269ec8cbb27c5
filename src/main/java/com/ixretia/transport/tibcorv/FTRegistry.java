package com.ixretia.transport.tibcorv;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvFtMemberCallback;
import com.tibco.tibrv.TibrvQueue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.idoox.util.RuntimeWrappedException;
import org.ixretia.transport.tibcorv.FTMember;
import org.ixretia.transport.tibcorv.config.FTConfig;

/**
 * Fault tolerant endpoints and clients: each with an FT configuration is a member of its FT
 * group on its bus, and only an active member forwards its output. The member is put in the
 * context data under FTMember.FT_MEMBER. A client's calls, which have context data of their own,
 * use the member of its group on its bus (the one its callback endpoint joined with).
 */
public class FTRegistry {

  private final TibrvQueue queue;
  /** registered member -> its TIBCO member */
  private final Map members = new HashMap();
  /** [bus, group name] -> the member that joined first */
  private final Map groupMembers = new HashMap();

  public FTRegistry(TibrvQueue queue) {
    this.queue = queue;
  }

  /**
   * Tells whether output may be sent: true without FT configuration, otherwise whether the
   * member of the context data, or else of the group on the bus (registered now if there is
   * none), is active.
   */
  public boolean isActive(FTConfig ftConfig, Tibco.Bus bus, Map contextData, String subject) {
    if (ftConfig == null) {
      return true;
    }
    FTMember member = (FTMember) contextData.get(FTMember.FT_MEMBER);
    if (member == null) {
      synchronized (this) {
        member = (FTMember) groupMembers.get(Arrays.asList(bus, ftConfig.getGroupName()));
        if (member == null) {
          member = (FTMember) register(ftConfig, bus, contextData, subject);
        }
      }
    }
    return member.isActive();
  }

  /**
   * Joins the FT group of the configuration.
   * @return the key to unregister the member with
   */
  public synchronized Object register(FTConfig ftConfig, Tibco.Bus bus, Map contextData, String subject) {
    Member member = new Member((long) (value(ftConfig.getActivationInterval(), 4.8) * 1000));
    try {
      TibrvFtMember tibrvMember = new TibrvFtMember(queue, member, bus.rvdTransport, ftConfig.getGroupName(),
          value(ftConfig.getWeight(), 50), value(ftConfig.getActiveGoal(), 1),
          value(ftConfig.getHeartbeatInterval(), 1.5), value(ftConfig.getPreparationInterval(), 0),
          value(ftConfig.getActivationInterval(), 4.8), subject);
      members.put(member, tibrvMember);
      groupMembers.putIfAbsent(Arrays.asList(bus, ftConfig.getGroupName()), member);
    }
    catch (TibrvException e) {
      throw new RuntimeWrappedException("Failed to join FT group " + ftConfig.getGroupName() + ".", e);
    }
    contextData.put(FTMember.FT_MEMBER, member);
    return member;
  }

  public synchronized void unregister(Object key) {
    TibrvFtMember tibrvMember = (TibrvFtMember) members.remove(key);
    groupMembers.values().remove(key);
    if (tibrvMember != null) {
      tibrvMember.destroy();
    }
  }

  public synchronized void destroy() {
    for (Iterator i = members.values().iterator(); i.hasNext();) {
      ((TibrvFtMember) i.next()).destroy();
    }
    members.clear();
    groupMembers.clear();
  }

  private static int value(Integer i, int defaultValue) {
    return i == null ? defaultValue : i.intValue();
  }

  private static double value(Float f, double defaultValue) {
    return f == null ? defaultValue : f.doubleValue();
  }

  /**
   * A member, active between its activation and deactivation. Until its group has told it, for
   * at most its activation interval after joining, it waits to be told.
   */
  private static class Member implements FTMember, TibrvFtMemberCallback {
    private volatile boolean active = false;
    private final CountDownLatch told = new CountDownLatch(1);
    private final long deadline;

    Member(long activationMillis) {
      deadline = System.currentTimeMillis() + activationMillis;
    }

    public boolean isActive() {
      try {
        told.await(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return active;
    }

    public void onFtAction(TibrvFtMember member, String groupName, int action) {
      if (action == TibrvFtMember.ACTIVATE) {
        active = true;
      }
      else if (action == TibrvFtMember.DEACTIVATE) {
        active = false;
      }
      told.countDown();
    }
  }
}
