/*
 * Holds one code string tied to a code page, with an availability flag that gates normal updates.
 */
package codes;

import util.XPrintF;

public class Code {
  private String codeStr;
  
  public final CodePage page;
  
  private boolean available;
  
  public Code(CodePage page, String codeStr, boolean isAvailable) {
    this.codeStr = codeStr;
    this.page = page;
    this.available = isAvailable;
  }
  
  /**
   * Unavailable codes are left unchanged and an error is printed; on UINT16 pages only the first
   * two characters are kept, so "1234" becomes "12".
   */
  public synchronized void setStr(String codeStr) {
    if (!available) {
      XPrintF.xeprintfn("Trying to set unavailable code!");
      return;
    }
    
    if (page.type == CodePage.Type.UINT16 && codeStr.length() > 2)
      codeStr = codeStr.substring(0, 2);
    
    forceSetStr(codeStr);
  }
  
  /**
   * Skips both the availability check and the truncation.
   */
  public synchronized void forceSetStr(String codeStr) {
    this.codeStr = codeStr;
  }

  public void setAvailable() {
    available = true;
  }
  
  public synchronized String getStr() {
    return codeStr;
  }
  
  public boolean isAvailable() {
    return available;
  }

}
