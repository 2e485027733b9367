package ctrl;

/**
 * Generic transport interface for serial or TCP port
 */
public interface TransportLayer extends Runnable
{
	boolean isOpen();

	void close();

	void writeBytes(byte []bytes);

	void writeString(String s);
}
