/*
 * Writes one generated codes block per device name in devicesName, each to its own .bin file. For
 * each name, setConfiguration rebuilds the static MAIN state. It sets the capability flags from
 * substrings of the name, then creates the device, the components and a CodesIO bound to that
 * device, and saves that block. main runs the whole list in order, then exits the JVM.
 */
package jalnetor;

import codes.CodesIO;
import codes.GARTDefaultDevice;

import ctrl.ComEngine;
import ctrl.InputParser;
import ctrl.MAIN;
import ctrl.PacketSender;

import java.io.File;

import rep.Database;
import rep.ParamControl;

import ui.MainPanel;
import ui.components.ConsolePane;

public class CodesGnerator {

	private final String[] devicesName = { "ST-GNSvEC", "ST-GNSvCA", "ST-GNSvRF", "ST-GNSvCR",
			"ST-GDSvEC", "ST-GDSvRF", "ST-GDCvEC", "ST-GDCvRF","ST-GNCvEC", "ST-GNCvRF"};
	private CodesIO codes;
	private void setConfiguration(String nameofdevice) {
		
		// A fresh MAIN and cleared flags on every pass keep one device's settings out of the next;
		// the flags are set before the device and components below are built.
		MAIN.mainInstance = new MAIN();
		MAIN.isCA = false;
		MAIN.hasDialer = false;
		MAIN.isRF = false;
		
		System.err.println("#####################DEV name: "+nameofdevice);
		System.err.println("#####################DEV name: "+nameofdevice);
		if(nameofdevice.contains("ST-GDS") || nameofdevice.contains("ST-GDC")){
			MAIN.hasDialer = true;
		}
		// Substring checks: "ST-GDSvRF" sets hasDialer and isRF, while "ST-GNSvCR" sets isCA and
		// isRF.
		if(nameofdevice.contains("CA") || nameofdevice.contains("CR")){
			MAIN.isCA = true;
		}
		if(nameofdevice.contains("RF") || nameofdevice.contains("CR")|| nameofdevice.contains("CF") ){
			MAIN.isRF = true;
		}
		
		MAIN.device = new GARTDefaultDevice().createDevice();
		MAIN.get().database = new Database(MAIN.get());
		MAIN.get().paramControl = new ParamControl(MAIN.get());
		MAIN.get().parser = new InputParser(MAIN.get(), -1);
		MAIN.get().packetSender = new PacketSender(MAIN.get());
		MAIN.get().comEngine = new ComEngine(MAIN.get());
		MAIN.get().mainPanel = new MainPanel(MAIN.get(), MAIN.get().console = new ConsolePane());
		
		setCodes(new CodesIO(MAIN.device));

		// Drops the "ST-" prefix and turns every "v" into "_", so "ST-GNCvEC" is written to
		// codes_GNC_EC.bin in the working directory.
		String devn = nameofdevice.substring(3).replace("v", "_");
		CodesIO.setSavedToFile(new StringBuilder("codes_").append(devn).append(".bin").toString());
		CodesIO.writeCodesBlockToFile(
				new File(new StringBuilder("codes_").append(devn).append(".bin").toString()),
				getCodes().generateCodesBlock());
	}
	
	public void generateCodes(){
		for(String devn: devicesName){
			setConfiguration(devn);
		}
	}

	public CodesIO getCodes() {
		return codes;
	}

	public void setCodes(CodesIO codes) {
		this.codes = codes;
	}
	
	public static void main(String[] args) {
			CodesGnerator cg = new CodesGnerator();
			cg.generateCodes();
			
			System.out.println("");
			System.out.println("Koniec programu!");
			System.exit(0);
	}

}
