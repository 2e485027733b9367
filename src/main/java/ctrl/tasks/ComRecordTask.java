package ctrl.tasks;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import rep.Record;

import util.Common;
import util.XPrintF;

public class ComRecordTask extends ComTask {

	/**
	 * @param id identyfikator zadania
	 * @param readoutAddress adres do którego mają zostać odczytane rekordy
	 */
	public ComRecordTask(TaskId id, long readoutAddress) {
		super(id);
		if(id == TaskId.PARSE_RECORDS) 
			return;
		else if(id == TaskId.READ_RECORDS) {
			/* typ komunikatu */
			List<Integer> data = new ArrayList<>();
			data.add(0x00);
			data.add(5);
			/* dodaj adres */
			data.addAll(Common.breakLong(readoutAddress));
			addOutPacket(Packet.buildPacket(Packet.Type.RecordQuery, data));
		} else {
			throw new RuntimeException("Invalid Record Task Id");			
		}
	}
	
	/** Sprawdz czy urządzenie zwróciło pakiet ze zdarzeniem*/
	public void parseResponse(Packet packet) {
		Packet.Type type = packet.getType();
		/* jeżeli to nie jest żądanie odczytania zdarzenia to zgłoś błąd */
		if(getId() != TaskId.READ_RECORDS && getId() != TaskId.PARSE_RECORDS) {
			setState(State.RESP_ERROR);
			return;
		}
		/* przejdź dalej tylko gdy otrzymałeś pakiet ze zdarzeniem */
		if(type != Packet.Type.RecordData) {
			XPrintF.xprintfn(Color.red, "Unrecognized response (%s) to event query %s", type.toString(), getId().toString());
			setState(State.RESP_ERROR);
			return;
		}
		List<Record> events = packet.decodeEventData();
		if(events != null) {
			boolean success = true;
			for(Record e: events) {
				 success = main.database.add(e);
				 if(!success)
					 break;
			}
			setState(State.RESP_OK);
		} else {
			XPrintF.xprintfn(Color.red, "Error processing events packet");
			setState(State.RESP_ERROR);
		}
		/* przeładuj tabelę rekordów */
		main.mainPanel.recordPanel.recordTable.reload();
	}

}
