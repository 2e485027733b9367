/*
 * Turns two 32-bit values into a 16-character digit string: the four low bytes of each are laid
 * out low byte first, ext3 before ext4, each byte splits into its high then low nibble, and each
 * nibble is mapped through a 16-entry character table. toString reads the nibble buffer filled by
 * getCompressionContactID, so that call must come first; getCIDCompressedData runs both on a fresh
 * instance.
 */
package util;

public class ContactId {
	
	public ContactId() {
		// Index 0 keeps the default char, 0xa maps to '0', and 0xb to 0xf map to '*', '#', 'D',
		// 'E', 'F'.
		AdemcoContactID = new char[0x10];
		AdemcoContactID[0x1] ='1';
		AdemcoContactID[0x2] ='2';
		AdemcoContactID[0x3] ='3';
		AdemcoContactID[0x4] ='4';
		AdemcoContactID[0x5] ='5';
		AdemcoContactID[0x6] ='6';
		AdemcoContactID[0x7] ='7';
		AdemcoContactID[0x8] ='8';
		AdemcoContactID[0x9] ='9';
		AdemcoContactID[0xa] ='0';
		AdemcoContactID[0xb] ='*';
		AdemcoContactID[0xc] ='#';
		AdemcoContactID[0xd] ='D';
		AdemcoContactID[0xe] ='E';
		AdemcoContactID[0xf] ='F';
	}
	private byte[] compressionContactID = new byte[8];
	private byte[] decompressionContactID = new byte[16];
	private char[] AdemcoContactID;
	

	private byte getByte(long data, int ibyte) {
		data = data >> (8*ibyte);
		return (byte)(data & 0xff);
	}
	/**
	 * Element 0 is the lowest byte, so 0x04030201 gives {0x01,0x02,0x03,0x04}.
	 */
	private byte[] get4Bytes(long data) {
		byte temp[] = new byte[4];
		int i = 0;
		for (i = 0; i<temp.length; i++)
			temp[i] = getByte(data,i);
		return temp;
	}

	public static void print(byte[] b) {
		
		System.out.printf("Len=%d [ ", b.length);
		for (int i=0; i<b.length; i++) {
			System.out.printf("%02X ", b[i]);
		}
		System.out.printf("]\n");
	}
	private byte[] decompresionByte(byte cByte) {
		
		byte dByte[] = new byte[2];
		dByte[1] = (byte) (cByte & 0xf);
		dByte[0] = (byte)((cByte>>4) & 0xf);
		return dByte;
	}
	
	private void decompressionContactID() {
		
		int k=0;
		for (int i = 0; i<compressionContactID.length; i++) {
			if (k>=decompressionContactID.length) {
				break;
			}	
			
			byte dByte[] = decompresionByte(compressionContactID[i]);	// dekompresja tylko jednego byte'a

			decompressionContactID[k++] = dByte[0];
			decompressionContactID[k++] = dByte[1];
			
		}
	}
	public void getCompressionContactID(long ext3, long ext4) {
		
		byte[] b1 = get4Bytes(ext3);
		byte[] b2 = get4Bytes(ext4);
		
		int i;
		for (i=0; i<b1.length; i++)
			compressionContactID[i] = b1[i];
		
		for (i=b1.length; i<compressionContactID.length; i++)
			compressionContactID[i] = b2[i-b1.length];
		decompressionContactID();
	}

	@Override
	public String toString(){
		String ret = "ContacID: ";

		// Spaces after digits 3, 5, 9, 11 and 14 group the output as 4-2-4-2-3-1.
		for (int i=0; i< decompressionContactID.length; i++) {
			ret += String.format("%C",AdemcoContactID[decompressionContactID[i]]) ;
			if (i==3 || i==5 || i==9 || i==11 || i==14)
				ret += " ";
		}

		return ret;
	}
	public static String getCIDCompressedData(long ext3, long ext4) {
		ContactId c = new ContactId();
		c.getCompressionContactID(ext3, ext4);
		return c.toString();
	}
}
