/*
 * Identifies a code page by index and value type, with BASE and USER as the valid indexes.
 */
package codes;

public class CodePage {
  public static final int BASE = 0x00;
  public static final int USER = 0x01;
  public static final int ERROR = 0xff;
  
  static enum Type {
    NULL, UINT16, STRING;
    
    /**
     * UINT16 maps to BASE, STRING to USER, and NULL to ERROR.
     */
    public int getCodePageIdx() {
      if (this == UINT16) 
        return BASE;
      if (this == STRING) 
        return USER;
      
      return ERROR;
    }
  }
  
  public CodePage(int idx, Type type) {
    this.idx = idx;
    this.type = type;
  }
  
  public final int idx;
  public final Type type;
  
  /**
   * Any index other than BASE or USER throws, including ERROR.
   */
  public String getName() {
    if (idx == BASE)
      return "BASE_CODES_PAGE";
    if (idx == USER)
      return "USER_GROUP_CODES_PAGE";
    
    throw new IllegalArgumentException("CodePage getName() - invalid page index");
  }
}
