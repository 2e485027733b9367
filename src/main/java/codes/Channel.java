/*
 * Defines the delivery channels, each owning one bit of a channel bitmask and optionally a code
 * page, and converts between channel lists and two bitmask forms. Indexes follow declaration order
 * and are assigned once in the static block. In the enabled form bit 0 is a flag: encoding sets it
 * when any channel bit is set, and decoding returns nothing unless it is present.
 */
package codes;

import java.util.ArrayList;
import java.util.List;

public enum Channel {
  /**
   * NULL has mask 0, so it never sets a bit and never appears in decoded lists.
   */
  NULL(0x00, null),
  BASE_GPRS(0x02, Event.CODE_PAGES.get(CodePage.BASE)),
  BASE_SMS(0x04, Event.CODE_PAGES.get(CodePage.BASE)),
  BASE_LAN(0x08, null),
  BASE_PSTN(0x10, null),
  USERG1_SMS(0x20, Event.CODE_PAGES.get(CodePage.USER)),
  USERG2_SMS(0x40, Event.CODE_PAGES.get(CodePage.USER)),
  USERG3_SMS(0x80, Event.CODE_PAGES.get(CodePage.USER));

  public static final int COUNT;
  
  private final int mask;
  private int idx;
  private final CodePage page;
  
  static {
    // Indexes run 0 to 7 in declaration order, so COUNT ends up as 8.
    int idx = 0;
    for (Channel ch : values()) {
      ch.idx = idx++;
    }
    COUNT = idx;
  }
  
  /**
   * Linear search; returns null for an index with no channel.
   */
  static public Channel getFromIdx(int idx) {
    for (Channel ch : values()) {
      if (ch.idx == idx) 
        return ch;
    }
    
    return null;
  }

  static public boolean isChAvailable(Channel channel, int chsAvailableBint) {
    if ((chsAvailableBint & channel.mask) != 0)
      return true;
    return false;
  }
  
  static public boolean isChEnabled(Channel channel, int chsEnabledBint) {
    if ((chsEnabledBint & channel.mask) != 0)
      return true;
    return false;
  }
  
  static public int chListTochsAvailableBint(List<Channel> channels) {
    int bint = 0;
    for (Channel ch : channels) 
      bint |= ch.mask;
    
    return bint;
  }
  
  static public List<Channel> chsAvailableBintToChList(int chsAvailableBint) {
    List<Channel> channels = new ArrayList<Channel>();
    
    for (Channel ch : Channel.values()) {
      if ((chsAvailableBint & ch.mask) != 0) 
        channels.add(ch);
    }
    
    return channels;
  }
  
  /**
   * Example: BASE_SMS and USERG1_SMS give 0x24, then 0x25 once bit 0 is added; an empty list stays
   * 0.
   */
  static public int chListToChsEnabledBint(List<Channel> channels) {
    int bint = 0;
    for (Channel ch : channels) 
      bint |= ch.mask;
    
    if (bint != 0) // set the LSB whenever any channel is set
      bint |= 0x1;
    
    return bint;
  }
  
  /**
   * 0x24 decodes to an empty list because bit 0 is clear; 0x25 decodes to BASE_SMS and USERG1_SMS.
   */
  static public List<Channel> chsEnabledBintToChList(int chsEnabledBint) {
    List<Channel> channels = new ArrayList<Channel>();
    
    if ((chsEnabledBint & 0x1) != 0) 
      for (Channel ch : Channel.values()) 
        if ((chsEnabledBint & ch.mask) != 0) 
          channels.add(ch);
    
    return channels;
  }

  private Channel(int mask, CodePage page) {
    this.mask = mask;
    this.page = page;
  }
  
  public int getIdx() {
    return this.idx;
  }
  
  public int getMask() {
    return this.mask;
  }
  
  public CodePage getCodePage() {
    return this.page;
  }
}
