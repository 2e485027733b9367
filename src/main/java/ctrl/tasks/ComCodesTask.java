/*
 * Builds and drives tasks that move a codes table between the application and a device in packets.
 * The static factory picks one of three tasks. Reset sends one fixed CodesData packet. Write
 * splits a generated code list into chunk-sized CodesData packets, each prefixed by its index and
 * the block count. Read sends a CodesQuery for block 0. Replies arrive through parseInputPacket:
 * for reads, each CodesData reply is appended to incomingMatrix and the next block is queried
 * until the last one, whose bytes go to the codes parser; for writes, each Ok reply advances
 * blockIdx and sends the next queued packet.
 */
package ctrl.tasks;

import codes.CodesIO;

import ctrl.MAIN;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ui.CodesTablePanel;

import util.Common;
import util.XPrintF;

public class ComCodesTask extends ComTask{
	
	/**
	 * Shared between the builders and the reply handlers. For writes it counts acknowledged
	 * blocks; for reads it is overwritten from each reply's header.
	 */
	private int blockIdx, blockCnt;
	
	/**
	 * Created only when block 0 arrives; each later block appends its payload to it.
	 */
	List<Integer> incomingMatrix;
	List<Integer> outMatrix;
	
	private ComCodesTask(TaskId id) {
		super(id);	
	}

	/**
	 * blockIdx starts at 0, so the first Ok reply moves it to the second queued packet.
	 */
	private ComCodesTask(TaskId id, int blockCnt, List<Integer> outMatrix) {
		super(id);
		this.blockIdx = 0;
		this.blockCnt = blockCnt;
		this.outMatrix = outMatrix;
	}

	/** Fabryka zadań wymiany kodów z urządzeniem */
	public static ComCodesTask buildCodesTasks(TaskId id) {
		if(id == TaskId.READ_CODES)
			return buildReadCodesTask();
		else if(id == TaskId.RESET_CODES)
			return buildResetCodesTask();
		else if(id == TaskId.WRITE_CODES) { 
			List<Integer> outMatrix = MAIN.get().codes.generateCodesBlock();
			if(outMatrix == null) throw new RuntimeException("WTF! why is this matrix null?");
			return buildWriteCodesTask(outMatrix);
		}
		throw new RuntimeException("Unknown Codes Packet type "+id.toString());
	}
	
	public static ComCodesTask buildWriteCodesTask(List<Integer> outMatrix) {
		if(outMatrix == null)
			throw new RuntimeException("null matrix");
		int totalBinSize = outMatrix.size();
		// Ceiling division: 1100 items with a chunk size of 512 give 2 full blocks plus a
		// remainder of 76, so 3 blocks.
		int blockCnt = totalBinSize/CodesIO.CODES_SEND_CHUNK_SIZE;
		if(totalBinSize%CodesIO.CODES_SEND_CHUNK_SIZE != 0)
			blockCnt++;

		ComCodesTask task = new ComCodesTask(TaskId.WRITE_CODES, blockCnt, outMatrix);
		/* podziel binarkĘ kodów na n zestawów 512bajtowych */
		for(int pckIdx=0; pckIdx<blockCnt; pckIdx++) {
			int start = pckIdx*CodesIO.CODES_SEND_CHUNK_SIZE;
			// The last block is clipped to the list's end; in the 1100-item example, block 2
			// covers items 1024 to 1100.
			int end =  Math.min((pckIdx+1)*CodesIO.CODES_SEND_CHUNK_SIZE, totalBinSize);
			if(MAIN.DEBUG_CODES_TASKS)
				XPrintF.xprintfn(Common.colorOrange, "CodesPacket %d/%d; start:%d end:%d  total:%d", pckIdx+1, blockCnt, start, end, totalBinSize);
			// Capacity for the index and count prefixes plus one 512-item chunk.
			List<Integer> list = new ArrayList<Integer>(514);
			list.add(pckIdx);
			list.add(blockCnt);
			list.addAll(outMatrix.subList(start, end));
			Packet packet = Packet.buildPacket(Packet.Type.CodesData, list);
			task.addOutPacket(packet);
		}
		return task;
	}

	
	private static ComCodesTask buildReadCodesTask() {
		ComCodesTask task = new ComCodesTask(TaskId.READ_CODES);
		task.blockIdx = 0;
		if(MAIN.DEBUG_CODES_TASKS)
			XPrintF.xprintfn(Common.colorOrange, "CODES: Read block idx: %d", task.blockIdx);
		// The query carries only the index of the requested block.
		task.addOutPacket(Packet.buildPacket(Packet.Type.CodesQuery, Arrays.asList(task.blockIdx)));
		return task;
	}

	private static ComCodesTask buildResetCodesTask() {
		ComCodesTask task = new ComCodesTask(TaskId.RESET_CODES);
		task.addOutPacket(Packet.buildPacket(Packet.Type.CodesData, Arrays.asList(0xC0, 0xDE)));
		return task;
	}
	
	/** Główna metoda dokonująca odbioru i składa binarkę konfiguracji kodów ze wszytskich pakietów */
	public void assembleMatrix(Packet packet) {	
		// 18 is the shortest accepted packet; a packet of exactly 18 holds only header fields and
		// no code data.
		if(packet.packetLength < 18)
			throw new RuntimeException("Codes packet length invalid!");
		/* indeks aktualnego bloku */
		blockIdx = packet.raw.get(12);
		/* liczba wszystkich bloków */
		blockCnt = packet.raw.get(13);
		/* przy pierwszym bloku odczytaj wiekość całego bloku kodów do odbioru */
		if(blockIdx == 0) {
			final int maxSize = CodesIO.CODES_BLOCK_MAX_SIZE;
			// Little-endian 16-bit total size, e.g. bytes 0x34, 0x02 give 0x0234 = 564; it only
			// sizes the list and is logged.
			int incSize = packet.raw.get(16) | packet.raw.get(17)<<8;
			if(MAIN.DEBUG_CODES_TASKS)
				XPrintF.xprintfn(Common.colorOrange, "CODES: Codes block size: %d (max %d)", incSize, maxSize);
			incomingMatrix = new ArrayList<Integer>(incSize);
		} 
		if(MAIN.DEBUG_CODES_TASKS)
			XPrintF.xprintfn(Common.colorOrange, "CODES: Parsing codes block idx (%d/%d)", blockIdx+1, blockCnt);
		/* nie dla pustego bloku dolacz zawartość bieżącego pakietu do ogólnej binarki */
		if(packet.packetLength > 18) {
			// Payload runs from index 14 to four items before the end; on block 0 this still
			// includes the size bytes at 16 and 17.
			List<Integer> matrixData = packet.raw.subList(14, packet.raw.size()-4);
			// Rejects any block that would push the assembled data past the device's codes memory
			// limit.
			if( (incomingMatrix.size() + matrixData.size() ) > CodesIO.CODES_BLOCK_MAX_SIZE) 
				throw new RuntimeException("Codes designated memory overrun when receiving codes!"
						+(incomingMatrix.size() + matrixData.size()));
			incomingMatrix.addAll(matrixData);
		}
		
		if(MAIN.DEBUG_CODES_TASKS)
			XPrintF.xprintfn(Common.colorOrange, "CODES: Block %d/%d, matrixSize:%d, packetLen: %d", blockIdx+1, blockCnt, incomingMatrix.size(), packet.packetLength);
		/* gdy odbebrano nieostatni pakiet zbierająca matrix ==> wygeneruj pakiet zapytania o nastepny blok*/
		if(blockIdx < blockCnt-1) {
			blockIdx++;
			addOutPacket(Packet.buildPacket(Packet.Type.CodesQuery, Arrays.asList(blockIdx)));
			if(MAIN.DEBUG_CODES_TASKS)
				XPrintF.xprintfn(Common.colorOrange, "CODES: Read block idx: %d", blockIdx);
			sendNextPacket();	
		} else { 
			/* parsuj ostatnią sesję binarki kodów */
			boolean parseResult = MAIN.get().codes.parseCodesBlock(incomingMatrix);
			/* ... i ustaw status tabeli */
			if(parseResult) {
				if(MAIN.DEBUG_CODES_TASKS)
					XPrintF.xprintfn(Common.colorGreen, "Successfully loaded  codes from device");
				XPrintF.xprintfn(Common.colorGreen, "Pomyślnie załadowano kody z urządzenia");
				CodesTablePanel.setStatusText(CodesTablePanel.TableStatus.READED_FROM_DEVICE);
				setState(State.RESP_OK);
			}else {
				XPrintF.xeprintfn("\nError when loading codes");	
				setState(State.RESP_ERROR);
			}
		}
	}

	
	@Override
	public void parseInputPacket() {
		// Handles only CodesData for reads and Ok for writes; every other combination falls back
		// to the base task's handling.
		Packet inPacket = getLastInPacket();
		/* nowo odebrane (i już zals.) dane dopchnij do liste i tylko czekaj na odpowiedź */
		if(getId() == TaskId.READ_CODES && inPacket.getType() == Packet.Type.CodesData) {
			assembleMatrix(inPacket);
			
		/* po wysłaniu wszystkich bloków i otr. Ok od urządzenia sprawdz czy wysłano wszystkie i ok*/	
		} else if(getId() == TaskId.WRITE_CODES && inPacket.getType() == Packet.Type.Ok) {
			blockIdx++;
			if(blockIdx<blockCnt) {
				// Waits 1.5 s before each further block when main.chTCP() is true.
				if(main.chTCP())
					sleepMs(1500);
				sendNextPacket();
				if(MAIN.DEBUG_CODES_TASKS)
					XPrintF.xprintfn(Common.colorOrange, "CODES: Write block: %d/%d", blockIdx+1, blockCnt);
			} else {
				if(MAIN.DEBUG_CODES_TASKS)
					XPrintF.xprintfn(Common.colorOrange, "CODES: All codes written ok", blockIdx);
				XPrintF.xprintfn(Common.colorGreen, "Kody pomyślnie zapisane do urządzenia");
				CodesTablePanel.setStatusText(CodesTablePanel.TableStatus.SAVED_TO_DEVICE);
				setState(State.RESP_OK);
			}
			
		} else super.parseInputPacket();
	}

	
	private static void sleepMs(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			/* przerwanie oczekiwania jest ignorowane */
		}
	}
	
}
