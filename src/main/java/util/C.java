package util;

/** Krótkie wywołanie kodu w wątku Swing (EDT). */
public class C {

	public interface R extends Runnable {
	}

	public static void r(R r) {
		Common.runOnEDT(r);
	}
}
