/*
 * Decodes a stored report record from its raw words into an alarm address, an outcome with
 * backup-server and CDS flags, a 12-bit time offset and two checksums, all parsed once in the
 * constructor. The report text and CRC check are built later from those fields, and the CRC
 * verdict is computed on first request and then reused.
 */
package rep;

import codes.Event;

import util.CRC;
import util.Time;

public class RecordReport extends Record {
	public enum Outcome {
		Undefined(0x0f, "oczekuje"),
		Failure(0, "nieudana"),
		Success(1, "potwierdzona"),
		Ignored(2, "zignorowana"),
		Aborted(3, "przerwana"),
		Unknown(1000, "błąd");
		
		Outcome(int code, String caption) {this.code = code; this.caption = caption;}
		int code;
		String caption;
		boolean backupServer;			//true jeśli zdarzenie pochodzi z serwera zapasowego
		boolean confirmationCDS;		//true jeśli zdarzenie zostało potwierdzone przez CDS 
		/**
		 * Codes below 0x0f carry flags: bit 3 marks CDS confirmation, bit 2 the backup server, and
		 * the low two bits pick the outcome, so 0x0d gives Success with both flags set; 0x0f maps
		 * to Undefined, and any code that matches no constant gives Unknown.
		 */
		public static Outcome decode(int code) {
			Outcome result=Outcome.Unknown;
			boolean backupServer=false,
					confirmationCDS=false;
			if(code<0x0f) {
				if((code&0x08)!=0) confirmationCDS=true;
				if((code&0x04)!=0) backupServer=true;
				code &= 3;
			}			
			for(Outcome o:Outcome.values()) {
				if (o.code==code) result=o;
			}
			result.backupServer=backupServer;
			result.confirmationCDS=confirmationCDS;
			return result;
		}
		public String caption() {return caption;}
	}

	private long extra1;
	private long extra2;
	private long extra3;
	private long extra4;
	int timeOffset;
	int outcomeCode; 
	Outcome outcome=Outcome.Unknown;
	int alarmAddr16;
	Record alarmRec;
	boolean backupServer=false;
	boolean confirmationCDS=false;
	
	long alarmAddr;
	long crc1,crc2;
	protected RecordReport(long[] bin) {
		super(bin);
		
		extra1=raw[2];
		extra2=raw[3];
		extra3=raw[4];
		extra4=raw[5];
		// The low 16 bits of raw[6] hold the short alarm address and bits 16 to 19 the outcome
		// code.
		alarmAddr16=(int) (raw[6]&0xffff);
		alarmAddr=Database.addr16to32(alarmAddr16);
		outcomeCode=(int) ((raw[6]>>16)&0x0f);
		// The offset has 12 bits: bits 24 to 31 give its low byte and bits 20 to 23 its top
		// nibble, so 4095 fits.
		timeOffset=(int) ((raw[6]>>24)&0xff); 
		timeOffset |= (raw[6]>>12)&0xf00;
		crc1=raw[7]&0xffff;
		crc2=((raw[7]>>16)&0xffff);
		type=Record.Type.Report;
		// Decode stores the flags on the shared enum constant, so they are copied out straight
		// after the call.
		outcome=Outcome.decode(outcomeCode);
		backupServer=outcome.backupServer;
		confirmationCDS=outcome.confirmationCDS;
	}

	@Override
	public String getSystemStateInfo() {
		return Record.getSystemStateInfo(extra1,extra2);
	}

	public long getAlarmAddr() {
		return alarmAddr;
	}
	
	@Override 
	public boolean crcOk() {
		// The CRC is computed only on the first call; later calls reuse the stored result.
		if (crcOk==null) calcCRC();
		return crcOk;
	}
	@Override 
	protected void calcCRC() {
		long calcCrc1=CRC.calc(0xffffffffL, raw[0]);
		calcCrc1=CRC.calc(calcCrc1, raw[1]);
		calcCrc1=CRC.calc(calcCrc1, raw[2]);
		calcCrc1=CRC.calc(calcCrc1, raw[3]);
		calcCrc1=CRC.calc(calcCrc1, raw[4]);
		calcCrc1=CRC.calc(calcCrc1, raw[5]);
		// The first checksum covers only the low 16 bits of raw[6] and the second covers the whole
		// word; both keep only 16 bits.
		calcCrc1=CRC.calc(calcCrc1, raw[6]&0xffff);
		calcCrc1 &= 0xffff;

		long calcCrc2=CRC.calc(0xffffffffL, raw[0]);
		calcCrc2=CRC.calc(calcCrc2, raw[1]);
		calcCrc2=CRC.calc(calcCrc2, raw[2]);
		calcCrc2=CRC.calc(calcCrc2, raw[3]);
		calcCrc2=CRC.calc(calcCrc2, raw[4]);
		calcCrc2=CRC.calc(calcCrc2, raw[5]);
		calcCrc2=CRC.calc(calcCrc2, raw[6]);
		calcCrc2 &= 0xffff;
		
		// A stored second checksum of 0xffff passes without being compared.
		crcOk=new Boolean((calcCrc1==crc1) && ((crc2==0xffff) || (crc2==calcCrc2)));
	}

	@Override
	public String getInfo() {
		String result;
		Event.Id rid=Event.Id.get(key);
		if (rid==null) return "nieznane";
		result=outcome.caption()
			   +(backupServer ? "(zapasowy)" : "")
			   +(confirmationCDS ? "(CDS)" : "");
		// 4095 means no time is shown, and 4094 puts "po" before the time instead of "o".
		if (timeOffset!=4095) {
			if (outcome==Outcome.Success) {
				result += (timeOffset!=4094 ? " o " : " po " );
			} else {
				result += ", zakończona ";
			}
			
			if (timeOffset==4094 && outcome!=Outcome.Success) result+="po ";
			result += Time.sec2Time(timeOffset+timestamp);
		}
		result += String.format(" (alarm idx:");
		// If no record is found at the full alarm address, the index is shown as an ellipsis.
		alarmRec=Database.LocateAddr(alarmAddr);
		if (alarmRec!=null) {
			result+=String.format("%d, %s)", alarmRec.idx, alarmRec.getEvent());
		} else {
			result+="...)";
		}
		return result;
	}

	@Override
	public String crcCaption() {
		return String.format("%s 0x%04x,0x%04x", crcOk() ? "ok" : "fail", crc1, crc2);
	}
}
