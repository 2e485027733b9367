/*
 * Describes a device by its name, input and output counts, parameter lists and event list, with
 * totals worked out once when it is built.
 */
package codes;

import java.util.List;

public class Device {
  public final String name;
  public final int inCnt, outCnt, pwOutCnt, totalEvents, totalTrxEvents, totalParams, totalParamsRO;
  
  public final List<Param> params, paramsRO;  
  private List<Event> events;
  
  public synchronized List<Event> getEvents() {
    return events;
  }
  
  public synchronized void setEvents(List<Event> events) {
    this.events = events;
  }
  
  /**
   * Lists are stored as passed, and totals come from their sizes at this point; a later setEvents
   * does not update totalEvents or totalTrxEvents. A null list throws on size().
   */
  public Device(String name, int inCnt, int outCnt, int pwOutCnt, List<Event> events, List<Param> params, List<Param> paramsRO) {
    this.name = name;
    this.inCnt = inCnt;
    this.outCnt = outCnt;
    this.pwOutCnt = pwOutCnt;
    this.params = params;
    this.paramsRO = paramsRO;
    this.events = events;
    
    this.totalEvents = events.size();
    this.totalParams = params.size();
    this.totalParamsRO = paramsRO.size();
    
    // Counts the events whose isTrx() is true.
    int trx = 0;
    for (Event e : events) {
      if (e.isTrx())
        trx++;
    }
    
    this.totalTrxEvents = trx;
  }
}
