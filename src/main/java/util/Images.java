/*
 * Loads the program's PNG images, either through the system class loader when the code runs from a
 * directory or by pulling entries out of the running jar. The code location comes from the
 * protection domain of MAIN. In the jar case, getFile scans the archive's entries and returns the
 * matching file's bytes. loadIconList appends icons to the shared public iconList and returns it.
 * loadOutputsImagesList builds a new list and then replaces outputsImageList. Missing files are
 * logged and left out.
 */
package util;

import ctrl.MAIN;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

public class Images {

	/**
	 * Looked up under "resources/" by loadIconList, in this order.
	 */
	private static final String[] IconImageNames = { "icon32c.png", "icon48c.png", "icon256c.png" };
	private static final String[] OutputsImageNames = { "awariaGSM.png", "awariakomunikacji.png", "awariasystemu.png", 
		"czasnawejscie.png", "czasnawyjscie.png", "lustrzana.png", "napad.png", "potwierdzeniedostarczeniaalarmu.png", 
		"rozbr(stan).png", "sabotaz.png", "Slababateria.png", "syrena.png", "szczeknieciauzbIsyrena.png", "szczeknieciauzbr.png", "uzb(stan).png", "zdalniesterowanebistabilne.png", "zdalniesterowanemonostabilne.png" };
	
	/**
	 * Never cleared, so each call to loadIconList appends the icons again.
	 */
	public static List<Image> iconList = new ArrayList<>();
	
	/**
	 * Stays null until loadOutputsImagesList has run, so the getter returns null before that.
	 */
	private static List<Image> outputsImageList = null;
	
	private Images(){}
	
	public static List<Image> getOutputsImageList(){
		return outputsImageList;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns -1, then flushes; neither stream is closed
	 * here, so the caller owns both.
	 */
	public static void copyInputStream(InputStream in, OutputStream out) throws IOException
	{
	    byte[] buffer = new byte[1024];
	    int len;
	    while((len = in.read(buffer)) >= 0){
	        out.write(buffer, 0, len);
	    }
	    out.flush();
	}
	/** Metoda odczytująca plik ze wskazanego archiwum i zwracająca wskazany plik 
	 * 
	 * @param zip Plik archiwum .jar		<br>
	 * @param fileName Plik do odczytania	<br>
	 * @return zawartość pliku w postaci tablicy bajtów
	 * @throws FileNotFoundException
	 * @throws ZipException
	 * @throws IOException
	 */
	public static byte[] getFile(File zip, String fileName ) throws FileNotFoundException, ZipException, IOException {
	
		String filename = fileName;
	
		// The name is then normalized: leading '/' and '\' are stripped and backslashes become
		// '/', so "\resources\icon32c.png" matches the entry "resources/icon32c.png".
		if(!zip.exists()) throw new FileNotFoundException(zip.getName());
	
		// usuwanie '/' i '\' z początku nazwy pliku
		while(filename.charAt(0) == '/' || filename.charAt(0) == '\\') filename = filename.substring(1);
	
		// sprawdzanie czy plik ma znaki specjalne i je ewentualnie zamienianie
		if(filename.contains("\\")) filename = filename.replace("\\", "/");
	
		// jeżeli istnieje plik zip sprawdzamy ze znajduje się w nim plik filename
			ZipFile zipFile = new ZipFile(zip);
			Enumeration entries = zipFile.entries();
			ZipEntry entry;
			ByteArrayOutputStream output;
			byte[] result = null;
	
			while (entries.hasMoreElements()) {
				entry = (ZipEntry) entries.nextElement();
				// Names are compared ignoring case, and the first matching entry in archive order
				// is returned.
				if( entry.getName().equalsIgnoreCase(filename)){
					// znaleziono plik filename w zip
					// wypakowujemy plik z archiwum
					copyInputStream(zipFile.getInputStream(entry), output = new ByteArrayOutputStream());
					result = output.toByteArray();
					// zamykamy archiwum i streama dla ZipFile
					zipFile.close();
					output.close();
					return result;
				}
			}
			zipFile.close();
		
			// Reached only when no entry matched; the message holds the normalized name.
			throw new FileNotFoundException(filename);
		}
		

	

	
	public static List<Image> loadIconList() {
		
		String currentJar = ""; 
		try {
			// On Windows the URI path looks like "/C:/app/app.jar", so the leading slash is
			// removed below to get a usable file path.
			currentJar = MAIN.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			if(currentJar.startsWith("/") && File.separatorChar == '\\')
				 currentJar = currentJar.substring(1);

			// A directory means unpacked classes, where resources are on the class path; otherwise
			// the location is the jar itself.
			boolean dir = new File(currentJar).isDirectory();
			XPrintF.xprintfn("Dir: "+dir+":"+currentJar);

			for (String name : IconImageNames) {
				String path = "resources/"+name;
				InputStream is = null;
				
				if (dir) {
					is = ClassLoader.getSystemResourceAsStream(path);
				}
				else {
					try {
						is = new ByteArrayInputStream(getFile(new File(currentJar), path));
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (ZipException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

				// The stream is null when the resource is absent or getFile threw.
				if(is!=null) {
					try {
						Image image = ImageIO.read(is);
						iconList.add(image);
					}
					catch (IOException e) {
					}
				}else
					XPrintF.xprintfn("Not found: %s",path);
			}
		}
		catch (URISyntaxException e) {
		}
		// Also reached after a URISyntaxException, in which case currentJar is still empty and no
		// icons were added.
		XPrintF.xprintfn("Current jar: %s", currentJar);
		
		return iconList;
	}
	
	public static void loadOutputsImagesList() {
		
		String currentJar = ""; 
		ArrayList<Image> imagesList = new ArrayList<>();
		
		try {
			currentJar = MAIN.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			

			if(currentJar.startsWith("/") && File.separatorChar == '\\')
				 currentJar = currentJar.substring(1);

			boolean dir = new File(currentJar).isDirectory();
			XPrintF.xprintfn("Dir: "+dir+":"+currentJar);

			for (String name : OutputsImageNames) {
				String path = "resources/images/"+name;
				InputStream is = null;
				
				if (dir) {
					is = ClassLoader.getSystemResourceAsStream(path);
				}
				else {
					try {
						is = new ByteArrayInputStream(getFile(new File(currentJar), path));
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (ZipException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

				if(is!=null) {
					try {
						Image image = ImageIO.read(is);
						imagesList.add(image);
					}
					catch (IOException e) {
					}
				}else
					XPrintF.xprintfn("Not found: %s",path);
			}
		}
		catch (URISyntaxException e) {
		}
		XPrintF.xprintfn("Current jar: %s", currentJar);
		// Assigned only after the loop, so readers never see a partly filled list.
		outputsImageList = imagesList;
	}

}
