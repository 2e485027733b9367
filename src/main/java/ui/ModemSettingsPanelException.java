/*
 * A checked exception with no message, cause or fields of its own.
 */
package ui;

@SuppressWarnings("serial")
public class ModemSettingsPanelException extends Exception {
}
