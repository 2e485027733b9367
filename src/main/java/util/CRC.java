/*
 * Computes 32-bit CRCs word by word through the static calc step, kept in two independent running
 * values, one per packet and one per flash image, each starting at 0xFFFFFFFF with no final XOR.
 * calcFromList rebuilds words from byte lists, restarts the packet value and splits the result
 * into four bytes for the getters, while calcBiteMatrixCRC is a standalone static variant over a
 * fixed entry count.
 */
package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CRC {
    private int CRCByte0, CRCByte1, CRCByte2, CRCByte3;
    private static long STM32_polynomial = 0x04c11db7;


    /**
     * XORs the word in, then shifts 32 times MSB first, folding in the polynomial whenever bit 31
     * is set; bits above 31 build up in the long and are dropped only by the final mask.
     */
    public static long calc(long Crc, long Data)
    {
        int i;
        Crc ^= Data;

        for (i = 0; i < 32; i++)
        {
            if ((Crc & 0x80000000L)!=0)
                Crc = (Crc << 1) ^ STM32_polynomial;
            else
                Crc = (Crc << 1);
        }
        return(Crc & 0xFFFFFFFFL);
    }

    public CRC() {
        resetFlashCRC();
        resetPacketCRC();
    }

    private long packetCRC;		// all data in the current packet
    private long flashCRC;		// entire flash image being loaded


    public long addPacketWord(long word) {
        packetCRC = calc(packetCRC, word);
        return packetCRC;
    }

    public long addFlashWord(long word) {
        flashCRC = calc(flashCRC, word);
        return flashCRC;
    }

    public void resetPacketCRC() {
        packetCRC = 0xffffffffL;
    }

    public void resetFlashCRC() {
        flashCRC = 0xffffffffL;
    }

    public long getPacketCRC() {return packetCRC;}
    public long getFlashCRC() {return flashCRC;}

    /**
     * Resets the packet CRC first, so words added earlier with addPacketWord are discarded. Pads
     * with zeros to a multiple of four, and each group takes its first element as the lowest byte,
     * so [0x01,0x02,0x03,0x04] becomes 0x04030201.
     */
    public void calcFromList(List<Integer> input) {
        ArrayList<Integer> frame = new ArrayList<>(input);

        /* zpadding*/
        while (frame.size()%4!=0) //4 bo zapisujemy DWORD
            frame.add(0);

        /*reset zmiennej*/
        resetPacketCRC();

        int i = 0;
        while(i<frame.size()) {
            int byte3 = frame.get(i++);
            int byte2 = frame.get(i++);
            int byte1 = frame.get(i++);
            int byte0 = frame.get(i++);

                        long word = ((byte0 & 0xff) << 24);
            word = word | ((byte1 & 0xff) << 16);
            word = word | ((byte2 & 0xff) << 8);
            word = word | (byte3 & 0xff);

            addPacketWord(word);
        }
        long crc = getPacketCRC();

        // CRCByte3 holds the top byte and CRCByte0 the bottom one.
        CRCByte3 = (int) ((crc & 0xFFFFFFFFFF000000L) >> 24);
        CRCByte2 = (int) ((crc & 0x0000000000FF0000L) >> 16);
        CRCByte1 = (int) ((crc & 0x000000000000FF00L) >> 8);
        CRCByte0 = (int) ((crc & 0x00000000000000FFL) >> 0);
    }
    public int getCRC0Byte() {return CRCByte0;}
    public int getCRC1Byte() {return CRCByte1;}
    public int getCRC2Byte() {return CRCByte2;}
    public int getCRC3Byte() {return CRCByte3;}


    public static long calcBiteMatrixCRC(List<Integer> bintList, int bintCnt) {

        List<Integer> bint2 = new ArrayList<>(bintList);

        /*obciecie*/
        if (bint2.size()> bintCnt) {
            bint2 = bint2.subList(0, bintCnt);
        }
        /*zpadding*/
        int sub = (bintCnt - bint2.size()+1)*4;
        if (sub>0) {
            Integer[] array = new Integer[sub];
            Arrays.fill(array, new Integer(0));
            bint2.addAll(Arrays.asList(array));

        }
        long crc = 0xffffffffl;
        /*obliczenie crc*/
        for (int i=0; i<bintCnt; i+=4) {
            long v = Common.buildLong(bint2,i);
            crc = calc(crc, v);
        }
        return crc;
    }

}
