/*
 * Holds the program's settings as public static fields and persists them as text lines of the form
 * key=(type)value. load parses each line into a Param and hands it to setParam, which uses
 * reflection to find the field of that name and assign it only when the declared type matches.
 * save walks the same declared fields and writes them back in that format, so field names double
 * as file keys. The remaining methods locate the running code, either a jar or a classes
 * directory, to read a resource, write one, or deserialize the default settings container.
 */
package util;

import ctrl.MAIN;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import ui.SettingsAutoUpdatePanel;

public class Settings {
	/**
	 * Declared final, and setParam skips it by name, so no file line can change it; save still
	 * writes it out.
	 */
	public final static boolean settingsDebug = false;
	/**
	 * Relative, so it resolves against the working directory; setParam and save both skip it by
	 * name, so it never appears in the file.
	 */
	static String settingsFile = "settings.txt";
	
	/*
	 * Settings are load from file settings.txt.
	 */
	
	public static String comPort = "COM30";// - port name
    /**
     * Like comPort above and each field below, it is saved and loaded under its exact field name
     * by reflection, so renaming a field makes load ignore its old saved line.
     */
    public static int comBaudRate = 57600;
	public static String firmwareFile = "";
	public static String deviceName = "";
	public static long swRev = 0;
    public static int tcpPort = 12345; 
    public static boolean startWithSerial = true;
    
    /**
     * One parsed line: key is the field name, type the text inside the parentheses, and value the
     * raw remainder, still quoted for strings.
     */
    public static class Param{
    	String key, type, value;
    	public Param(String k, String t, String v){
    		key= k;
    		type= t;
    		value= v;
    	}
    }
    /**
     * Pairs a non-empty key with a boxed int or a String; an empty key only logs an error and
     * leaves both members null.
     */
    public static class KeyValue{
    	String key;
    	Object value;
    	public KeyValue(String key, int value){
    		if(key.length()<1) { XPrintF.xprintf(Color.RED,"KeyValue Error: key length 0!"); return; }
    		this.key= key;
    		this.value= new Integer(value);
    	}
    	public KeyValue(String key, String value){
    		if(key.length()<1) { XPrintF.xprintf(Color.RED,"KeyValue Error: key length 0!"); return; }
    		this.key= key;
    		this.value= new String(value);
    	}
    }
    /**
     * Example: comBaudRate=(int)115200 splits on "=(" into comBaudRate and int)115200, and the
     * first ")" separates type int from value 115200. Lines lacking "=(" or ")" are skipped,
     * including the empty lines that save's \n\r endings produce. All lines are collected before
     * any is applied, and a missing file leaves every field at its default.
     */
    public static void load() {
    	List<Param> list= new ArrayList<Param>();
    	try (BufferedReader br = new BufferedReader(new FileReader(settingsFile))) {
    	    String line;
    	    while ((line = br.readLine()) != null) {
    	    	String[] split= line.split("=\\(");
    	    	if(split.length<2) continue;
    	    	String key= split[0];
    	    	int i= split[1].indexOf(")");
    	    	if(i<0) continue;
    	    	String type= split[1].substring(0,i);
    	    	String value= split[1].substring(i+1);
    	    	list.add(new Param(key,type,value));
    	    	
    	    }
    	}catch(FileNotFoundException e){
    		XPrintF.xprintfn(Color.RED,"Settings file not found! (%s)",settingsFile);
    	}catch(IOException e){
    		XPrintF.xprintfn(Color.RED,"Exception reading settings file! (%s)",settingsFile);
    		e.printStackTrace();
    	}
    	for(Param p : list) {
    		setParam(p);
    		RShelper.printfRS("loaded param: "+p.key+" value: "+p.value);
    	}
    }
    /**
     * Sets settings member with given parameter;
     * @param p
     */
	public static void setParam(Param p) {
	    // Scans every declared field for one named p.key; on a match the value is assigned only if
	    // the type tag equals the field's Java type name, otherwise a conflict is printed and the
	    // field keeps its value.
	    Field[] fields = Settings.class.getDeclaredFields();
	    for (Field field : fields) {
			try {
				if(field.getName().equals(p.key) && !field.getName().equals("settingsFile") && !field.getName().equals("settingsDebug") ){
					Class c= field.getType();
					String classStr;
					if(c == String.class) classStr= "String";
					else if(c == int.class) classStr= "int";
					else if(c == long.class) classStr= "long";
					else if(c == boolean.class) classStr= "boolean";
					else classStr= "unsupported";
					if(p.type.equals(classStr)){
			    		// Identity comparison works here because classStr is always assigned one
			    		// of these interned literals.
			    		if(classStr=="String") { 
			    			if(p.value.equals("null")) field.set(null, null);
			    			else{
			    				// Takes the text between the first and last quote, so a value of
			    				// "COM3" yields COM3; the bare word null sets the field to null
			    				// instead.
			    				int i=0,j=0;
			    				i= p.value.indexOf("\"");
			    				j= p.value.lastIndexOf("\"");
			    				// String params lacking " are ignored
			    				if(i>=0 && j>=i){ 
			    					field.set(null, p.value.substring(i+1,j));
			    				}
			    			}
			    		}
			    		else if(classStr=="int") { 
			    			// A malformed number throws NumberFormatException, which is an
			    			// IllegalArgumentException, so it is logged below and later lines
			    			// still load.
			    			field.set(null, Integer.parseInt(p.value));
			    		}
			    		else if(classStr=="long") { 
			    			field.set(null, Long.parseLong(p.value));
			    		}
			    		else if(classStr=="boolean")  {
			    			// parseBoolean never throws; anything other than true, ignoring case,
			    			// gives false.
			    			field.set(null, Boolean.parseBoolean(p.value));
			    		}
					}
					else	
						XPrintF.xprintfn("Param type conflict! "+p.key+"=("+p.type+")"+p.value+" actual type "+classStr);
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				XPrintF.xprintfn("Argument Exception when loading settings");
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Saves actual settings param to settings.txt file
	 * 
	 * @return true if success
	 */
	public static boolean save() {
		// Writes every declared field except settingsFile, quoting strings and writing null as the
		// bare word null. An unsupported field type or a reflection error skips that field and
		// makes the result false, while an IOException ends the write and also returns false.
		boolean result= true;
		    	try (BufferedWriter bw= new BufferedWriter(new FileWriter(settingsFile))){
		    	    Field[] fields = Settings.class.getDeclaredFields();
		    	    for (Field field : fields) {
		    			try {
		    				if(!field.getName().equals("settingsFile")){
		    					Object val= (field.get(null));
		    					String valStr;
		    					Class c= field.getType();
		    					String classStr;
		    					if(c == String.class) { 
		    						classStr= "String"; 
		    						valStr= val == null? "null":"\""
		    								+val.toString()+"\""; 
		    					}
		    					else if(c == int.class) {
		    						classStr= "int"; 
		    						valStr= val.toString(); 
		    					}
		    					else if(c == long.class){ 
		    						classStr= "long"; 
		    						valStr= val.toString(); 
		    					}
		    					else if(c == boolean.class){
		    						classStr= "boolean";
		    						valStr= val.toString(); 
		    					}
		    					else {
		    						XPrintF.xprintfn(Common.colorRed,"Settings Error: Unsupported setting class! "+field.getName());
		    						result= false;
		    						continue;
		    					}
		    					String line= String.format("%s=(%s)%s",field.getName(),classStr,valStr);
		    					// readLine treats \n\r as two line breaks, so each record is
		    					// followed by an empty line that load skips.
		    					bw.write(line+"\n\r");
		    				}
		    				   				
		    			} catch (IllegalArgumentException | IllegalAccessException e) {
		    				XPrintF.xprintfn(Common.colorRed,"Argument Exception when saving settings");
		    				
		    				e.printStackTrace();
		    				result= false;
		    			}
		    	    }
		    	    bw.flush();
		    	    bw.close();
				}catch(IOException e){
		    		XPrintF.xprintfn(Common.colorRed,"IO Exception when saving settings");
		    		e.printStackTrace();
		    		result= false;
				}
		return result;
	}

	// read file from jar or file system if not packed
	public static InputStream getLocalFileInputStream(String filePath) {
		String currentJar;
		try {
			// The code source location is the jar when packed or the classes directory when
			// unpacked; a Windows URI path starts with a slash before the drive letter, so that
			// slash is dropped.
			currentJar = MAIN.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

			if (currentJar.startsWith("/") && File.separatorChar == '\\') {
				currentJar = currentJar.substring(1);
			}
			System.out.println("currentjar: " + currentJar);
			boolean dir = (new File(currentJar)).isDirectory();
			System.out.println("Dir: " + dir + ":" + currentJar);
			InputStream is = null;
			// Unpacked runs load from the class path, packed runs read the bytes Images.getFile
			// returns. Null results when the class path lookup finds nothing, when Images.getFile
			// throws, or when the location is not a valid URI.
			if (dir)
				is = ClassLoader.getSystemResourceAsStream(filePath);
			else
				try {
					is = new ByteArrayInputStream(Images.getFile(new File(currentJar), filePath));
				} catch (IOException e) {
					e.printStackTrace();
				}
			return is;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	// write to file to file system; in jar mode a patched copy of the jar is written and the program exits
	public static FileOutputStream getLocalFileOutputStream(String filePath) {
		String currentJar;
		try {
			currentJar = MAIN.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

			if (currentJar.startsWith("/") && File.separatorChar == '\\') {
				currentJar = currentJar.substring(1);
			}
			System.out.println("currentjar: " + currentJar);
			boolean dir = (new File(currentJar)).isDirectory();
			System.out.println("Dir: " + dir + ":" + currentJar);
			FileOutputStream os = null;
			// In jar mode the rewrite below runs, any exception from it is ignored, and
			// System.exit(0) ends the process, so no stream is ever returned on this branch.
			if (!dir) {
				System.out.println("save in  jar mode");

				try {
					getLocalFileOutputStream(new File(currentJar), filePath);
				} catch (Exception e) {

				}
				System.exit(0);

			} else {
				System.out.println("save in not jar mode");
				try {
					// Opens the resource's file path under the class path for writing; a
					// FileNotFoundException leaves os null.
					os = new FileOutputStream(ClassLoader.getSystemClassLoader().getResource(filePath).getFile());
				} catch (FileNotFoundException e) {

				}
			}
			return os;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * Copies every entry of zip into GARTTerm.jar in the working directory and always returns
	 * null; if zip does not exist nothing is written.
	 */
	public static FileOutputStream getLocalFileOutputStream(File zip, String fileName) {

		if (!zip.exists())
			return null;

		String filename = fileName;
		// Turns the path into a zip entry name, e.g. \resources\a.txt becomes resources/a.txt,
		// because entry names carry no leading separator and use forward slashes.
		while (filename.charAt(0) == '/' || filename.charAt(0) == '\\') {
			filename = filename.substring(1);
		}
		if (filename.contains("\\"))
			filename = filename.replace("\\", "/");

		try {
			ZipFile zipFile = new ZipFile(zip);

			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream("GARTTerm.jar"));
			@SuppressWarnings("unchecked")
			Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>) zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entryIn = entries.nextElement();
				// The target entry matches case-insensitively and is written under the normalized
				// name, with comPort in each 1024-byte chunk replaced by the equally long aomPort;
				// every other entry is copied unchanged under its own name.
				if (entryIn.getName().equalsIgnoreCase(filename)) {
					zos.putNextEntry(new ZipEntry(filename));
					InputStream is = zipFile.getInputStream(entryIn);
					byte[] buf = new byte[1024];
					int len;
					while ((len = (is.read(buf))) > 0) {
						String s = new String(buf);
						if (s.contains("comPort")) {
							s = s.replaceAll("comPort", "aomPort");
							buf = s.getBytes();
						}
						// The write length is capped at the buffer length because buf may have
						// been replaced by the re-encoded text.
						zos.write(buf, 0, len < buf.length ? len : buf.length);
					}
				} else {
					zos.putNextEntry(new ZipEntry(entryIn.getName()));
					InputStream is = zipFile.getInputStream(entryIn);
					byte[] buf = new byte[1024];
					int len;
					while ((len = (is.read(buf))) > 0) {
						zos.write(buf, 0, len);
					}
				}
				zos.closeEntry();
			}
			zos.close();
			return null;
		} catch (IOException io) {
			return null;
		}

	}

	/**
	 * Reads default settings and text codes (localization) from file stocked in
	 * jar
	 * 
	 * @return the stored container, or null if it cannot be read
	 */
	public static SettingsAutoUpdatePanel.SettingsAndCodesContainer getDefaultSettingsAndCodes() {
		String currentJar;
		try {
			// Uses the same location logic as getLocalFileInputStream, but reads one serialized
			// SettingsAndCodesContainer through ObjectInputStream.
			currentJar = MAIN.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

			if (currentJar.startsWith("/") && File.separatorChar == '\\') {
				currentJar = currentJar.substring(1);
			}
			boolean dir = (new File(currentJar)).isDirectory();
			XPrintF.xprintfn("Dir: " + dir + ":" + currentJar);
			// The backslash separator is passed unchanged to both the class path lookup and
			// Images.getFile.
			String path= "resources\\def.stgns";
			InputStream is = null;
			if (dir)
				is = ClassLoader.getSystemResourceAsStream(path);
			else
				try {
					is = new ByteArrayInputStream(Images.getFile(new File(currentJar), path));
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (ZipException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			if(is!=null){
			     try (ObjectInputStream ois = new ObjectInputStream(is)) {
			    	 return (SettingsAutoUpdatePanel.SettingsAndCodesContainer)ois.readObject();
			     } catch (IOException | ClassNotFoundException e) { 
			     	// unreadable defaults yield null
			     }
			}
			else 
				XPrintF.xprintfn("Not found: %s",path);
		} catch (URISyntaxException e1) {
			
		}
		return null;
	}
}
