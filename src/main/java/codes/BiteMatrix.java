/*
 * Keeps a fixed-size byte buffer as a list of Integer values and reads or writes 8-, 16- and
 * 32-bit unsigned numbers in it, least significant byte first. Instance access goes through one
 * synchronized routine that moves a cursor to the target, checks bounds and value width, and
 * copies byte by byte. The get/set variants then put the cursor back and record the end position
 * in altPtr, while the read/write variants leave the cursor after the bytes. Static variants do
 * the same on any caller list, tracking position in an IntHolder.
 */
package codes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.omg.CORBA.IntHolder;

public class BiteMatrix {
  /**
   * Zero-filled storage; matrix is a fixed-size list view over it, so writes through matrix land
   * here and the list cannot grow or shrink.
   */
  private Integer[] backingArray;
  private List<Integer> matrix;

  private int capacity;
  
  /**
   * ptr is the cursor, altPtr is the position just past the bytes of the last get/set access, and
   * savedPtr is the value kept by savePtr.
   */
  private int ptr, altPtr, savedPtr;
  
  /**
   * Selects whether the shared access routines fill value from the buffer or store value into it.
   */
  private enum Dir {
    READ, WRITE
  }
  
  public BiteMatrix(int capacity) {
    this.capacity = capacity;
    this.backingArray = new Integer[capacity];
    
    Arrays.fill(this.backingArray, 0);
    this.matrix = Arrays.asList(backingArray);
    
    this.ptr = this.altPtr = this.savedPtr = 0;
  }
  
  /**
   * Copies at most capacity leading elements of baseMatrix, using ptr as the write index, then
   * rewinds it to 0; a shorter list leaves the rest zero. Values are stored as given, without a
   * byte-range check.
   */
  public BiteMatrix(int capacity, List<Integer> baseMatrix) {
    this(capacity);
    for (Integer i : baseMatrix) {
      if (this.ptr >= capacity) 
        break;
      this.matrix.set(this.ptr++, new Integer(i));
    }
    this.ptr = 0;
  }
  
  /**
   * Builds a new ArrayList with a fresh Integer per element, so later changes to the copy do not
   * touch src; a null element throws when unboxed.
   */
  public static synchronized List<Integer> deepCopy(List<Integer> src) {
    List<Integer> copy = new ArrayList<Integer>(src.size());
    for (int i : src)
      copy.add(new Integer(i));
    return copy;
  }
  
  /**
   * Renders each element as at least two lowercase hex digits, e.g. [1, 171] gives 01ab. A count
   * running past the end is cut back, so startIdx 3 with 5 elements on a 4-element list prints
   * only index 3.
   */
  public static String bitesToString(List<Integer> bites, int startIdx, int numElems) {
    StringBuilder sb = new StringBuilder();
    
    if (startIdx + numElems > bites.size()) 
      numElems = bites.size() - startIdx;
    
    List<Integer> subMatrix = bites.subList(startIdx, startIdx + numElems);
    for (int i : subMatrix) 
      sb.append(String.format("%02x", i));
    
    return sb.toString();
  }
  
  public synchronized int getCapacity() {
    return this.capacity;
  }
  
  /**
   * Returns the live list, not a copy; callers writing to it change the buffer directly.
   */
  public synchronized List<Integer> getMatrix() {
    return this.matrix;
  }
  
  public synchronized List<Integer> getMatrixCopy() {
    return this.deepCopy(this.matrix);
  }
  
  /**
   * subList view backed by the buffer; toIdx is exclusive.
   */
  public synchronized List<Integer> getMatrixRange(int fromIdx, int toIdx) {
    return this.matrix.subList(fromIdx, toIdx);
  }
  
  public synchronized List<Integer> getMatrixRangeCopy(int fromIdx, int toIdx) {
    return this.deepCopy(this.matrix.subList(fromIdx, toIdx));
  }
  
  public synchronized void savePtr() {
    this.savedPtr = this.ptr;
  }
  
  public synchronized void restorePtr() {
    this.ptr = this.savedPtr;
  }
  
  /**
   * Valid only if all intSize bytes fit: with capacity 16, a 4-byte access may start at 0 through
   * 12.
   */
  private void checkPtr(int ptr, int intSize) {
    if (!(ptr >= 0 && ptr + intSize <= this.capacity)) 
      throw new IndexOutOfBoundsException(String.format("Matrix pointer %d out of range <0, %d)", ptr, this.capacity));
  }
  
  /**
   * Builds a mask of intSize bytes (2 gives 0xffff) and rejects any value with bits outside it, so
   * 0x10000 fails as INT16.
   */
  private static long checkValue(long value, int intSize) {
    long mask = 0;
    for(int i = 0 ; i < intSize ; i++) {
      mask = (mask << 8) | 0xff;
    }
    if((value & mask) != value) 
      throw new IllegalArgumentException(
        String.format("Value %d does not represent an INT%d!", value, intSize * 8));
    return value;
  }
  
  /**
   * Shifts by idx*8 and keeps 8 bits: pickBite(0x12345678, 1) is 0x56.
   */
  public static int pickBite(long value, int idx) {
    return (int)((value >> (idx << 3)) & 0xff);
  }
  
  /**
   * Opposite of pickBite: keeps the low byte of value and shifts it to byte position idx, so
   * setBite(0xab, 2) is 0xab0000.
   */
  public static long setBite(long value, int idx) {
    return (value & 0xff) << (idx << 3);
  }
  
  public static int pickBite0(long value) {
    return pickBite(value, 0);
  }
  
  public static int pickBite1(long value) {
    return pickBite(value, 1);
  }
  
  public static int pickBite2(long value) {
    return pickBite(value, 2);
  }
  
  public static int pickBite3(long value) {
    return pickBite(value, 3);
  }
  
  public static int lo8(long value) {
    return pickBite0(value);
  }
  
  public static int hi8(long value) {
    return pickBite1(value);
  }
  
  public static int lo16(long value) {
    return (int)(value & 0xffff);
  }
  
  /**
   * For 0x12345678, hi16 is 0x1234 and lo16 is 0x5678.
   */
  public static int hi16(long value) {
    return (int)((value >> 16) & 0xffff);
  }
  
  public synchronized void setPtr(int ptr) {
    this.ptr = ptr;
  }
  
  public synchronized int getPtr() {
    return this.ptr;
  }
  
  public synchronized int getAltPtr() {
    return this.altPtr;
  }
  
  /**
   * No bounds check here; the next access fails if the cursor lands outside the buffer.
   */
  public synchronized int movePtr(int delta) {
    this.ptr += delta;
    return this.ptr;
  }
  
  /**
   * localPtr keeps the cursor as it was before the call, not the ptr argument, so a restoring
   * access returns to where the caller's cursor stood.
   */
  private synchronized long accessData(Dir mode, int ptr, long value, int intSize, boolean restore) {
    int localPtr = this.ptr;
    int size = intSize;
    
    this.setPtr(ptr);
    this.checkPtr(ptr, size);
    if (mode == Dir.READ) {
      value = 0;
    } else {
      // Writes are masked to 32 bits first, so -1 passes as INT32 (0xffffffff) but fails as INT8.
      value &= 0xffffffffL;
      this.checkValue(value, size);
    }
    
    // Byte i lives at ptr+i and carries bits i*8 and up, so reading [0x78, 0x56] as 16 bits yields
    // 0x5678, and writing 0x5678 stores 0x78 then 0x56.
    for (int i = 0 ; i < size ; i++, this.ptr++) {
      if (mode == Dir.READ) 
        value |= setBite(this.matrix.get(this.ptr), i);
      else
        this.matrix.set(this.ptr, pickBite(value, i));
    }
    
    // Peek/poke mode: altPtr records the position just after the bytes and the cursor goes back;
    // otherwise the cursor stays past them for the next read or write.
    if (restore) {
      this.altPtr = this.ptr;
      this.ptr = localPtr;
    }
    
    return value;
  }
  
  /**
   * The get variants read without moving the cursor; 32-bit results are long so values above
   * 0x7fffffff stay positive.
   */
  public int get8() {
    return (int) accessData(Dir.READ, this.ptr, 0, 1, true);
  }
  
  public int get16() {
    return (int) accessData(Dir.READ, this.ptr, 0, 2, true);
  }
  
  public long get32() {
    return accessData(Dir.READ, this.ptr, 0, 4, true);
  }

  public int get8(int ptr) {
    return (int) accessData(Dir.READ, ptr, 0, 1, true);
  }
  
  public int get16(int ptr) {
    return (int) accessData(Dir.READ, ptr, 0, 2, true);
  }
  
  public long get32(int ptr) {
    return accessData(Dir.READ, ptr, 0, 4, true);
  }
  
  /**
   * The read variants advance the cursor by the number of bytes read.
   */
  public int read8() {
    return (int) accessData(Dir.READ, this.ptr, 0, 1, false);
  }
  
  public int read16() {
    return (int) accessData(Dir.READ, this.ptr, 0, 2, false);
  }
  
  public long read32() {
    return accessData(Dir.READ, this.ptr, 0, 4, false);
  }

  public int read8(int ptr) {
    return (int) accessData(Dir.READ, ptr, 0, 1, false);
  }
  
  public int read16(int ptr) {
    return (int) accessData(Dir.READ, ptr, 0, 2, false);
  }
  
  public long read32(int ptr) {
    return accessData(Dir.READ, ptr, 0, 4, false);
  }
  
  /**
   * The set variants write and leave the cursor where it was.
   */
  public void set8(long value) {
    this.accessData(Dir.WRITE, this.ptr, value, 1, true);
  }
  
  public void set16(long value) {
    this.accessData(Dir.WRITE, this.ptr, value, 2, true);
  }
  
  public void set32(long value) {
    this.accessData(Dir.WRITE, this.ptr, value, 4, true);
  }
  
  public void set8(int ptr, long value) {
    this.accessData(Dir.WRITE, ptr, value, 1, true);
  }
  
  public void set16(int ptr, long value) {
    this.accessData(Dir.WRITE, ptr, value, 2, true);
  }
  
  public void set32(int ptr, long value) {
    this.accessData(Dir.WRITE, ptr, value, 4, true);
  }
  
  /**
   * The write variants advance the cursor past the written bytes.
   */
  public void write8(long value) {
    this.accessData(Dir.WRITE, this.ptr, value, 1, false);
  }
  
  public void write16(long value) {
    this.accessData(Dir.WRITE, this.ptr, value, 2, false);
  }
  
  public void write32(long value) {
    this.accessData(Dir.WRITE, this.ptr, value, 4, false);
  }
  
  public void write8(int ptr, long value) {
    this.accessData(Dir.WRITE, ptr, value, 1, false);
  }
  
  public void write16(int ptr, long value) {
    this.accessData(Dir.WRITE, ptr, value, 2, false);
  }
  
  public void write32(int ptr, long value) {
    this.accessData(Dir.WRITE, ptr, value, 4, false);
  }
  
  /**
   * Same byte order and value check as accessData but no capacity check; the list's own get/set
   * throw on a bad index. ptr.value advances by intSize, so callers sharing one IntHolder walk
   * through consecutive fields.
   */
  private static long accessStaticData(List<Integer> matrix, Dir mode, IntHolder ptr, long value, int intSize) {
    int size = intSize;
    
    if (mode == Dir.READ) {
      value = 0;
    } else {
      value &= 0xffffffffL;
      checkValue(value, size);
    }    
    
    for (int i = 0 ; i < size ; i++ ) {
      if (mode== Dir.READ)
        value |= setBite(matrix.get(ptr.value++), i);
      else
        matrix.set(ptr.value++, pickBite(value, i));
    }
    
    return value;
  }
  
  public static int get8(List<Integer> matrix, IntHolder ptr) {
    return (int)accessStaticData(matrix, Dir.READ, ptr, 0, 1);
  }
  
  public static int get16(List<Integer> matrix, IntHolder ptr) {
    return (int)accessStaticData(matrix, Dir.READ, ptr, 0, 2);
  }
  
  public static long get32(List<Integer> matrix, IntHolder ptr) {
    return accessStaticData(matrix, Dir.READ, ptr, 0, 4);
  }

  public static void set8(List<Integer> matrix, IntHolder ptr, long value) {
    accessStaticData(matrix, Dir.WRITE, ptr, value, 1);
  }
  
  public static void set16(List<Integer> matrix, IntHolder ptr, long value) {
    accessStaticData(matrix, Dir.WRITE, ptr, value, 2);
  }
  
  public static void set32(List<Integer> matrix, IntHolder ptr, long value) {
    accessStaticData(matrix, Dir.WRITE, ptr, value, 4);
  }
  
  /**
   * The int overloads wrap the index in a throwaway IntHolder, so the advanced position is lost.
   */
  public static int get8(List<Integer> matrix, int ptr) {
    return (int)accessStaticData(matrix, Dir.READ, new IntHolder(ptr), 0, 1);
  }
  
  public static int get16(List<Integer> matrix, int ptr) {
    return (int)accessStaticData(matrix, Dir.READ, new IntHolder(ptr), 0, 2);
  }
  
  public static long get32(List<Integer> matrix, int ptr) {
    return accessStaticData(matrix, Dir.READ, new IntHolder(ptr), 0, 4);
  }
  
  public static void set8(List<Integer> matrix, int ptr, long value) {
    accessStaticData(matrix, Dir.WRITE, new IntHolder(ptr), value, 1);
  }
  
  public static void set16(List<Integer> matrix, int ptr, long value) {
    accessStaticData(matrix, Dir.WRITE, new IntHolder(ptr), value, 2);
  }
  
  public static void set32(List<Integer> matrix, int ptr, long value) {
    accessStaticData(matrix, Dir.WRITE, new IntHolder(ptr), value, 4);
  }
  
}
